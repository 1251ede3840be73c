/*
 * Serializable snapshot record; binaryVersion and lastUsed can change, id and buildId cannot.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(
    val id: String,
    val buildId: String,
    var binaryVersion: String,
    var lastUsed: Long
)
