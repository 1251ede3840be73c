package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * Data class representing an application.
 * @property id String id of the application.
 * @property channels MutableList<Channel> List of channels that belong to the application.
 * @property snapshots MutableList<String> List of snapshot ids that belong to the application.
 * @property lastSync Long timestamp of the last sync, -1 if none.
 */

@Serializable
data class App(
    val id: String,
) {
    /**
     * Declared in the body, so App equality and copy consider only id.
     */
    val channels: MutableList<Channel> = mutableListOf()
    val snapshots: MutableList<String> = mutableListOf()
    var lastSync: Long = -1L

    fun addChannel(channel: Channel) {
        // Channel equality covers only id, so a channel whose id is already present is not added,
        // even with a different current snapshot.
        if (!channels.contains(channel)) {
            channels.add(channel)
        }
    }

    fun getChannel(id: String): Channel? {
        val currentChannel = channels.filter { it.id == id }
        return if (currentChannel.isNotEmpty()) { currentChannel[0] } else { null }
    }

    fun getCurrentSnapshot(channelId: String): String? {
        val currentChannel = getChannel(channelId)
        // Returns null unless the channel's snapshot is still listed in snapshots.
        return if (currentChannel?.currentSnapshot != null && snapshots.contains(currentChannel.currentSnapshot)) {
            currentChannel.currentSnapshot
        } else {
            null
        }
    }

    fun removeSnapshot(snapshotId: String) {
        channels.forEach {
            if (it.currentSnapshot == snapshotId) {
                it.currentSnapshot = ""
            }
        }
        snapshots.remove(snapshotId)
    }
}
