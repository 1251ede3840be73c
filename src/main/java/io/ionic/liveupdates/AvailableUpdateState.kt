package io.ionic.liveupdates

/**
 * How far an available update has come: found, downloaded, or applied and ready to load.
 */
enum class AvailableUpdateState {
    AVAILABLE,
    PENDING,
    READY
}
