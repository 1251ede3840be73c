/*
 * Result of an update check: an error flag plus error JSON or body JSON.
 */
package io.ionic.liveupdates.data.model.network

import org.json.JSONObject

data class CheckResponseModel(var isError: Boolean = false) {
    var errorBody: JSONObject = JSONObject()
    var body: JSONObject = JSONObject()
}
