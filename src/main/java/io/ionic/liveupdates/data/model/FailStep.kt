package io.ionic.liveupdates.data.model

/**
 * The step of a sync at which an app's update failed.
 */
enum class FailStep {
    CHECK,
    DOWNLOAD,
    COPY,
    UNPACK,
    VERIFY,
    UPDATE,
    CANCEL
}
