/*
 * Copies a set of payload files from the current live update directory into a temp directory under
 * appDir, running one IO coroutine per file, and returns the files that could not be copied.
 * Before each copy, both the source path and the target path, each built by appending the file's
 * href, must pass isWithinDirectory.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Copies each file in parallel; files that fail to copy are returned instead of aborting the whole copy.
@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun CoroutineScope.copyFilesInScope(
    diffCopyFiles: Set<PayloadFile>,
    currentLiveUpdateDir: File,
    appDir: File,
    tempDirPath: String
): List<PayloadFile> {
    // Coroutines on the IO pool may add entries at the same time, so every add is synchronized;
    // entries appear in the order the failures happen, not the input order.
    val copyErrors = mutableListOf<PayloadFile>()
    val deferredCopy = diffCopyFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            Logger.debug(
                "Copying existing web file from ${currentLiveUpdateDir.path}${File.separator}${payloadFile.href} to ${
                    File(
                        appDir,
                        tempDirPath.plus(File.separator).plus(payloadFile.href)
                    ).absolutePath
                }"
            )
            try {
                val existingFile = File(currentLiveUpdateDir.path.plus(File.separator).plus(payloadFile.href))
                val copyToFile = File(
                    appDir,
                    tempDirPath.plus(File.separator).plus(payloadFile.href)
                )
                // A href such as ../x resolves outside its base directory, so it fails this check
                // and ends up in copyErrors like any other failure.
                if (!isWithinDirectory(currentLiveUpdateDir, existingFile) ||
                    !isWithinDirectory(File(appDir, tempDirPath), copyToFile)
                ) {
                    throw SecurityException("File path outside of target directory: ${payloadFile.href}")
                }
                // Overwrites any existing target, and copyTo creates missing parent directories
                // itself.
                existingFile.copyTo(copyToFile, true)
            } catch (e: Exception) {
                synchronized(copyErrors) {
                    copyErrors.add(payloadFile)
                }
                Logger.error("Copy error for file ${payloadFile.href}")
                Logger.error(e.toString())
            }
        }
    }
    deferredCopy.awaitAll()
    return copyErrors
}

/**
 * Canonical paths resolve .. segments and symlinks, and Path.startsWith compares whole name
 * elements, so /a/tmpx does not count as inside /a/tmp.
 */
private fun isWithinDirectory(baseDir: File, target: File): Boolean {
    return target.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())
}
