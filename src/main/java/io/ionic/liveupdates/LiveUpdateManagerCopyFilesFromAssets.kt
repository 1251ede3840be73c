/*
 * Copies a set of payload files from the bundled assets under originalAssetsPath into a temp
 * directory under appDir, running one IO coroutine per file, and returns the files that failed.
 * Only the target path is checked with isWithinDirectory, because the source is read through the
 * asset manager.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Copies each asset file in parallel; files that fail to copy are returned instead of aborting the whole copy.
@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun CoroutineScope.copyFilesFromAssetsInScope(
    diffCopyFiles: Set<PayloadFile>,
    appDir: File,
    tempDirPath: String,
    originalAssetsPath: String,
    context: Context
): List<PayloadFile> {
    // All copy coroutines share this list, so adds are synchronized; entries follow the order in
    // which failures happen.
    val copyErrors = mutableListOf<PayloadFile>()
    val deferredCopy = diffCopyFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            val copyToFile = File(
                appDir,
                tempDirPath.plus(File.separator).plus(payloadFile.href)
            )
            Logger.debug(
                "Copying existing web file from asset path $originalAssetsPath${File.separator}${payloadFile.href} to ${copyToFile.absolutePath}"
            )
            try {
                if (!isWithinDirectory(File(appDir, tempDirPath), copyToFile)) {
                    throw SecurityException("File path outside of target directory: ${payloadFile.href}")
                }
                // If the asset is missing, open throws and the file is recorded as a failure; use
                // closes the input stream even when writing fails.
                context.assets.open(originalAssetsPath.plus(File.separator).plus(payloadFile.href)).use { input ->
                    copyToFile.parentFile?.mkdirs()
                    copyToFile.createNewFile()
                    FileOutputStream(
                        copyToFile,
                    ).use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: Exception) {
                synchronized(copyErrors) {
                    copyErrors.add(payloadFile)
                }
                Logger.error("Copy error for file ${payloadFile.href}")
                Logger.error(e.toString())
            }
        }
    }
    // Each body catches Exception, so a single file's failure shows up in copyErrors rather than
    // being thrown from awaitAll.
    deferredCopy.awaitAll()
    return copyErrors
}

/**
 * Canonical forms remove .. segments before the prefix test on path elements.
 */
private fun isWithinDirectory(baseDir: File, target: File): Boolean {
    return target.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())
}
