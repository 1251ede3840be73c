/*
 * Holds one app's id, channel, and current version and build ids.
 */
package io.ionic.liveupdates.data.model

data class AppModel(val id: String) {
    var channel: String = ""
    var currentVersionId: String = ""
    var currentBuildId: String = ""
}
