/*
 * Single-method callback that receives a check's response, which may be null.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.response.CheckResponse

interface CheckCallback {
    fun onComplete(result: CheckResponse?)
}
