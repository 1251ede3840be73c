package io.ionic.liveupdates

/**
 * How a snapshot is downloaded: file by file against its manifest, or as one zip.
 */
enum class Strategy {
    DIFFERENTIAL,
    ZIP
}
