package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * Data class representing a channel of an application.
 * @property id String id of the channel.
 * @property currentSnapshot String id of the channel's current snapshot.
 */

@Serializable
data class Channel(
    val id: String,
) {
    /**
     * Outside the constructor, so equality and hashCode ignore it; channels match by id alone.
     */
    var currentSnapshot: String = ""
}
