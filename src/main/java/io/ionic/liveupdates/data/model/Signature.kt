/*
 * Serializable pair of strings, read from and written to the keys protected and signature.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Signature(
    @SerialName("protected")
    val protected: String,
    val signature: String
)
