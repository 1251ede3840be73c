package io.ionic.liveupdates

/**
 * The step of the update process that a [LiveUpdate] is in.
 */
enum class AppState {
    UNCHECKED,
    CHECKING,
    CHECKED,
    AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    COPYING,
    COPIED,
    UNPACKING,
    UNPACKED,
    VERIFYING,
    VERIFIED,
    UPDATING,
    UPDATED,
    CANCELED,
    FAILED
}
