/*
 * Downloads a set of payload files into a temp directory under appDir in parallel, one IO
 * coroutine per file, and returns only the responses that still carry an error after retrying.
 * Each coroutine rejects paths that escape the temp directory and skips files already on disk, and
 * both cases yield null. A shared AtomicInteger counts progress across the coroutines, and each
 * successful download posts a progress report on the main scope. All coroutines are awaited
 * together before filtering, so the call returns only after every file has finished.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads diff files and manages progress updates.
 *
 * @param diffDownloadFiles Files to download.
 * @param appDir Destination directory.
 * @param tempDirPath Temp directory path.
 * @param downloadedManifest Manifest response.
 * @param instance LiveUpdate instance.
 * @param snapshotId Snapshot ID.
 * @param callback Progress callback.
 * @return The download responses that still carry an error.
 */
suspend fun CoroutineScope.downloadDiffFiles(
    diffDownloadFiles: Set<PayloadFile>,
    appDir: File,
    tempDirPath: String,
    downloadedManifest: ManifestResponse,
    instance: LiveUpdate,
    snapshotId: String,
    callback: ProgressCallback?
): List<DownloadResponse> {
    // Shared by all download coroutines and passed to reportDownloadProgress after each success,
    // so it must be thread-safe.
    val downloadCounter = AtomicInteger(0)
    val deferredDownload = diffDownloadFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            try {
                val fileToDownload = File(
                    appDir, "$tempDirPath${File.separator}${payloadFile.href}"
                )
                val destinationRoot = File(appDir, tempDirPath).canonicalFile
                // Rejects an href that resolves to the temp root itself, such as an empty href, or
                // outside it, such as ../x; Path.startsWith compares whole name components, so a
                // sibling named tmp2 does not count as inside tmp.
                if (fileToDownload.canonicalFile == destinationRoot ||
                    !fileToDownload.canonicalFile.toPath().startsWith(destinationRoot.toPath())
                ) {
                    Logger.error("File ${payloadFile.href} resolves outside the tmp directory. Skipping download.")
                    return@async null
                }
                if (fileToDownload.exists()) {
                    Logger.debug("File ${payloadFile.href} already exists in the tmp directory. Skipping download.")
                    return@async null
                }

                val backoffMax = 3
                var downloadAttempt = 0
                var downloadResponse: DownloadResponse? = null
                val fileURL = "${downloadedManifest.responseURL}/${payloadFile.href}"
                // Retries until success or the attempt limit: failures 1, 2 and 3 wait 666, 1332
                // and 1998 ms, and a fourth failure pushes downloadAttempt to 4, above backoffMax,
                // so at most four calls are made and the last erroring response is kept.
                while (downloadResponse == null || downloadResponse.error != null) {
                    downloadResponse = Client.downloadFile(
                        appId = instance.appId,
                        snapshotId = snapshotId,
                        path = payloadFile.href,
                        downloadURL = fileURL,
                        query = downloadedManifest.responseQuery,
                        destination = File(appDir, tempDirPath)
                    )
                    if (downloadResponse.error != null) {
                        downloadAttempt += 1
                        if (downloadAttempt > backoffMax) break

                        delay(downloadAttempt * 333L * 2)
                    } else {
                        if (callback != null) {
                            // Progress is posted to the main scope without waiting, so the
                            // download coroutine continues at once.
                            LiveUpdateManager.mainScope.launch {
                                reportDownloadProgress(downloadCounter, diffDownloadFiles, callback, instance)
                            }
                        }
                    }
                }
                // A failed download may leave a partial file, and removing it stops the exists
                // check on a later call from skipping this href.
                if (downloadResponse?.error != null && fileToDownload.exists()) {
                    try {
                        fileToDownload.delete()
                    } catch (e: Exception) {
                        Logger.error("Failed to clean up file after download error: ${fileToDownload.path}")
                        Logger.error(e.toString())
                    }
                }
                downloadResponse
            } catch (e: Exception) {
                // Any exception is returned as an error, so the caller fails the update.
                DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
            }
        }
    }
    val listOfReturnData = deferredDownload.awaitAll()
    // Nulls come from skipped files and successes are dropped too, so an empty list means no file
    // failed.
    return listOfReturnData.filterNotNull().filter { it.error != null }
}
