package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * The body of a successful check request.
 */
@Serializable
data class SuccessResponse(
    val data: Data,
    val meta: Meta
)
