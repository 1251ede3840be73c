/*
 * Serializable response model holding a nullable success payload and a nullable error payload.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class CheckResponse(val success: SuccessResponse?, val error: ErrorResponse?)
