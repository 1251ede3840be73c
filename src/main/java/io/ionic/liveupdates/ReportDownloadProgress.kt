package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.ProgressCallback
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reports the download progress
 *
 * Updates the download counter and computes the download progress fraction using
 * the number of files to be download and invokes the progress callback
 */
internal fun reportDownloadProgress(
    downloadCounter: AtomicInteger,
    diffDownloadFiles: Set<PayloadFile>,
    callback: ProgressCallback,
    instance: LiveUpdate
) {
    // incrementAndGet keeps the count exact across threads. With 4 files, the third call reports 3
    // / 4 = 0.75.
    val newProgress = downloadCounter.incrementAndGet()
        .toDouble() / diffDownloadFiles.size.toDouble()

    callback.onProgress(instance.appId, newProgress)
}
