/*
 * Downloads a snapshot by fetching its file list from the network and reusing unchanged files from
 * a local source. It first validates the fetched manifest, prepares a temporary directory and
 * downloads the secure manifest into it. It then picks one source: the newest previous live update
 * directory if it holds a secure manifest, otherwise the bundled assets if they hold one,
 * otherwise nothing. Files missing from the source are downloaded, and files shared with it are
 * copied. The temporary directory is then renamed to the snapshot id. Each step that fails returns
 * a FailResult, and null means success, while instance.appState records progress.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Downloads a live update using a differential approach
 *
 * First downloads the file manifest, which contains the list of files to be downloaded.
 * It also contains the responseURL and the manifestHref.
 *
 * The process first determines if it should use the assets folder as the differential source
 * or if it should use a previous live update download as the source.
 *
 * After determining the differential source the process it identifies the files to be copied
 * from the differential source and determines the files to be downloaded
 *
 * After determining the files to be download, it then downloads the files and handles
 * any failure that might occur
 *
 * If successful, the differential live update download completes
 *
 */
@OptIn(ExperimentalSerializationApi::class)
internal suspend fun downloadDifferentials(
    instance: LiveUpdate,
    snapshotId: String,
    downloadURL: String,
    context: Context,
    callback: ProgressCallback?
): FailResult? {
    // The state is set before any network call, so a caller sees DOWNLOADING even when the
    // manifest fetch fails; none of the early returns below resets it.
    instance.appState = AppState.DOWNLOADING

    Logger.debug("Differential download process started")

    // The response carries either an error or the file list, plus the responseURL, manifestHref
    // and responseQuery used to fetch the secure manifest and payload files.
    val downloadedManifest = Client.getManifest(instance.appId, snapshotId, downloadURL)

    if (downloadedManifest.error != null) {
        return FailResult(
            instance, FailStep.DOWNLOAD,
            "${downloadedManifest.error.error.type}: ${downloadedManifest.error.error.message}. File download failed."
        )
    }

    // An empty list is treated the same as a null one: there is nothing to download or copy, so
    // the update is rejected.
    if (downloadedManifest.files.isNullOrEmpty()) {
        return FailResult(
            instance,
            FailStep.DOWNLOAD,
            "Manifest from Appflow does not contain any files to download. File download failed."
        )
    }

    // Both values are needed to build manifestFileURL below, so neither may be null.
    if (downloadedManifest.responseURL == null || downloadedManifest.manifestHref == null) {
        return FailResult(
            instance,
            FailStep.DOWNLOAD,
            "Manifest from Appflow does not contain a valid responseURL or manifestHref. File download failed."
        )
    }

    val appDir =
        File(LiveUpdateManager.getLiveUpdatesDirectory(context), instance.appId)

    // The working directory is TEMP_PREFIX followed by the snapshot id. Files are gathered there
    // and only renamed to the bare snapshot id once complete.
    val tempDirPath = LiveUpdateManager.TEMP_PREFIX + snapshotId
    val tempDir = LiveUpdateManager.setupSnapshotDirectory(context, instance.appId, tempDirPath)

    val manifestFileURL =
        downloadedManifest.responseURL + "/" + downloadedManifest.manifestHref

    val manifestFile = File(tempDir, LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST)

    // If a secure manifest is already present in the temporary directory, it is reused and not
    // fetched again.
    if (!manifestFile.exists()) {

        val manifestResponse = Client.downloadFile(
            instance.appId,
            snapshotId,
            downloadedManifest.manifestHref,
            manifestFileURL,
            downloadedManifest.responseQuery,
            File(appDir, tempDirPath)
        )

        if (manifestResponse.error != null) {
            Logger.error("Problems downloading the Live Update manifest.")
            Logger.error(manifestResponse.error?.error.toString())

            // The partial temporary directory is removed so a later attempt starts without
            // leftover files.
            tempDir.deleteRecursively()

            return FailResult(
                instance, FailStep.DOWNLOAD,
                "Live Update manifest file download failed."
            )
        }
    }

    // A null result means no earlier live update exists locally, which leads to the bundled-asset
    // check further down.
    val currentLiveUpdateDir = LiveUpdateManager.getLatestAppDirectory(context, instance.appId)

    var shouldSkipAssetCheck = false

    if (currentLiveUpdateDir != null) {

        // A previous update is only usable as a source if its secure manifest is present, because
        // that manifest lists which files it holds.
        if (File(currentLiveUpdateDir.path + File.separator + LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST).exists()) {

            Logger.debug("Attempting differential update from a previous live update $currentLiveUpdateDir")

            val diffDownloadFiles: Set<PayloadFile>
            val diffCopyFiles: Set<PayloadFile>

            // Any failure to read or parse the previous manifest aborts the whole update rather
            // than falling back to the assets or a full download.
            try {
                val currentManifestFile =
                    File(currentLiveUpdateDir.path + File.separator + LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST)
                val currentManifest =
                    Json.decodeFromString(Manifest.serializer(), currentManifestFile.readText())
                val currentFiles =
                    currentManifest.decodedPayload.toSet()
                val downloadFiles = downloadedManifest.files.toSet()

                // Set difference and intersection depend on PayloadFile equality. Example: new
                // files {a,b,c} and current files {b,c,d} give download {a} and copy {b,c}, while
                // d is left out of the new snapshot.
                diffDownloadFiles = downloadFiles - currentFiles
                diffCopyFiles = currentFiles.intersect(downloadFiles)
            } catch (e: Exception) {
                tempDir.deleteRecursively()

                Logger.error("Problem opening or deserializing the previous live update manifest")
                Logger.error(e.toString())

                return FailResult(
                    instance, FailStep.DOWNLOAD,
                    "Live update manifest path broken or file malformed. File download failed."
                )
            }

            // download the files
            val downloadErrors = LiveUpdateManager.downloadFiles(
                diffDownloadFiles,
                instance,
                snapshotId,
                downloadedManifest,
                appDir,
                tempDirPath,
                callback
            )

            // No cleanup happens here. The temporary directory and any files already downloaded
            // into it stay in place.
            if (downloadErrors.isNotEmpty()) {
                Logger.error("Problems downloading files for ")
                Logger.error(downloadErrors.toString())

                return FailResult(
                    instance, FailStep.DOWNLOAD,
                    "${downloadErrors.size} file(s) were unable to be downloaded. File download failed."
                )
            }

            // DOWNLOADED is set and then replaced at once by COPYING, so observers only ever see
            // it briefly.
            instance.appState = AppState.DOWNLOADED

            instance.appState = AppState.COPYING

            // Shared files are copied from the previous update's directory into the same temporary
            // directory that holds the downloaded files.
            val copyErrors = LiveUpdateManager.copyFiles(
                diffCopyFiles,
                currentLiveUpdateDir,
                appDir,
                tempDirPath
            )

            if (copyErrors.isNotEmpty()) {
                tempDir.deleteRecursively()
                return FailResult(
                    instance, FailStep.COPY,
                    "${copyErrors.size} file(s) were unable to be copied. File copy failed."
                )
            }

            // The rename is the last step and turns the temporary directory into the finished
            // snapshot. If it fails, the update is reported as a COPY failure.
            if (!tempDir.renameTo(File(appDir, snapshotId))) {
                return FailResult(instance, FailStep.COPY, "Unable to move the update into the snapshot directory.")
            }
            Logger.debug("Differential update from a previous live update was successful")
            instance.appState = AppState.COPIED
            return null
        } else {
            // A previous update without a manifest can't be diffed. Setting this flag skips the
            // assets as well and goes straight to a full download.
            shouldSkipAssetCheck = true
        }
    }

    if (!shouldSkipAssetCheck) {

        val originalAssetsPath = instance.assetPath
        // Without an asset path there is no bundled source, so control falls through to the full
        // download.
        if (!originalAssetsPath.isNullOrEmpty()) {

            // The path is listed to look for the secure manifest file among its direct entries.
            val assetsList = context.assets.list(originalAssetsPath)

            if (assetsList != null && assetsList.isNotEmpty()) {

                if (assetsList.contains(LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST)) {

                    Logger.debug("Attempting differential update from bundled web assets")

                    val diffDownloadFiles: Set<PayloadFile>
                    val diffCopyFiles: Set<PayloadFile>

                    try {
                        val originManifestFile =
                            context.assets.open(originalAssetsPath + File.separator + LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST)
                        // The use block closes the asset stream once the manifest has been
                        // decoded, including when decoding throws.
                        val originManifest =
                            originManifestFile.use { Json.decodeFromStream<Manifest>(it) }
                        val originFiles = originManifest.decodedPayload.toSet()
                        val downloadFiles = downloadedManifest.files.toSet()

                        // The same diff as for a previous update, but against the files shipped in
                        // the app's assets.
                        diffDownloadFiles = downloadFiles - originFiles
                        diffCopyFiles = originFiles.intersect(downloadFiles)
                    } catch (e: Exception) {
                        tempDir.deleteRecursively()

                        Logger.error("Problem opening or deserializing the bundled web assets live update manifest")
                        Logger.error(e.toString())

                        return FailResult(
                            instance, FailStep.DOWNLOAD,
                            "Live update manifest path broken or file malformed. File download failed."
                        )
                    }

                    val downloadErrors = LiveUpdateManager.downloadFiles(
                        diffDownloadFiles,
                        instance,
                        snapshotId,
                        downloadedManifest,
                        appDir,
                        tempDirPath,
                        callback
                    )

                    if (downloadErrors.isNotEmpty()) {
                        Logger.error("Problems downloading files for ")
                        Logger.error(downloadErrors.toString())

                        return FailResult(
                            instance, FailStep.DOWNLOAD,
                            "${downloadErrors.size} file(s) were unable to be downloaded. File download failed."
                        )
                    }

                    instance.appState = AppState.DOWNLOADED

                    instance.appState = AppState.COPYING

                    // Shared files are read from the bundled assets through the Context and
                    // written into the temporary directory.
                    val copyErrors = LiveUpdateManager.copyFilesFromAssets(
                        context,
                        diffCopyFiles,
                        originalAssetsPath,
                        appDir,
                        tempDirPath
                    )

                    if (copyErrors.isNotEmpty()) {
                        tempDir.deleteRecursively()
                        return FailResult(
                            instance, FailStep.COPY,
                            "${copyErrors.size} file(s) were unable to be copied. File copy failed."
                        )
                    }

                    if (!tempDir.renameTo(File(appDir, snapshotId))) {
                        return FailResult(instance, FailStep.COPY, "Unable to move the update into the snapshot directory.")
                    }
                    Logger.debug("Differential update from bundled web assets was successful")
                    instance.appState = AppState.COPIED
                    return null
                }
            }
        }
    }

    // Control reaches this point when no usable diff source was found: no previous update and no
    // asset manifest, a previous update without a manifest, or an empty or missing asset path.
    Logger.debug("Attempting a full download using differential live updates")

    // With no source to copy from, every file listed in the fetched manifest is downloaded.
    val diffDownloadFiles = downloadedManifest.files.toSet()

    val errors = LiveUpdateManager.downloadFiles(
        diffDownloadFiles,
        instance,
        snapshotId,
        downloadedManifest,
        appDir,
        tempDirPath,
        callback
    )

    if (errors.isNotEmpty()) {
        Logger.error("Problems downloading files for ")
        Logger.error(errors.toString())

        return FailResult(
            instance, FailStep.DOWNLOAD,
            "${errors.size} file(s) were unable to be downloaded. File download failed."
        )
    }

    // A failed rename here counts as a DOWNLOAD failure, since no copy step took place.
    if (!tempDir.renameTo(File(appDir, snapshotId))) {
        return FailResult(instance, FailStep.DOWNLOAD, "Unable to move the update into the snapshot directory.")
    }
    Logger.debug("Full download using differential live updates was successful")
    // A full download ends in DOWNLOADED, whereas both differential paths end in COPIED.
    instance.appState = AppState.DOWNLOADED
    return null
}
