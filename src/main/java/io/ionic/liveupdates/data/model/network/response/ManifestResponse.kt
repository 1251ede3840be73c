/*
 * Plain, non-serializable holder for a manifest result in which every field, including error and
 * files, may be null.
 */
package io.ionic.liveupdates.data.model.network.response

import io.ionic.liveupdates.data.model.PayloadFile

data class ManifestResponse(
    val error: ErrorResponse?,
    val files: List<PayloadFile>?,
    val manifestHref: String?,
    val responseURL: String?,
    val responseQuery: String?
)
