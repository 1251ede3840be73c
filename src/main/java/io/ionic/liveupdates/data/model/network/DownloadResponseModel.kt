/*
 * Download result: an error flag, the downloaded file if any, and error JSON.
 */
package io.ionic.liveupdates.data.model.network

import org.json.JSONObject
import java.io.File

data class DownloadResponseModel(var isError: Boolean = false) {
    var file: File? = null
    var errorBody: JSONObject = JSONObject()
}
