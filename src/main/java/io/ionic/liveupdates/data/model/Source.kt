package io.ionic.liveupdates.data.model

/**
 * Where the snapshot of a successful sync came from.
 */
enum class Source {
    DOWNLOAD,
    CACHE
}
