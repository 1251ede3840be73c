/*
 * Declares a one-method callback interface whose onComplete receives a nullable
 * CheckResponseModel.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.CheckResponseModel

interface UpdateCallback {
    fun onComplete(result: CheckResponseModel?)
}
