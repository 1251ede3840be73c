/*
 * Serializable record of one payload file's href, size in bytes and integrity string.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayloadFile(
    val href: String,
    val size: Long,
    val integrity: String
)
