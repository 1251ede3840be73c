/*
 * Mutable holder pairing a nullable ErrorResponse with a nullable File.
 */
package io.ionic.liveupdates.data.model.network.response

import java.io.File

data class DownloadResponse(
    var error: ErrorResponse?,
    var file: File?
)
