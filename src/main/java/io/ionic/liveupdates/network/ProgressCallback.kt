package io.ionic.liveupdates.network

/**
 * Receives the share of an app's files downloaded so far, from 0.0 to 1.0.
 */
interface ProgressCallback {
    fun onProgress(appId: String, progress: Double)
}
