package io.ionic.liveupdates

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

internal object ZipUtility {

    /**
     * Extracts [zip] into the directory beside it that is named after it without ".zip", and
     * returns that directory. A file that is no zip, or an entry that would land outside the
     * directory, throws IOException.
     */
    fun unzip(zip: File): File {
        val targetDir = File(zip.parentFile, zip.name.removeSuffix(".zip"))
        targetDir.mkdirs()
        val root = targetDir.canonicalFile.toPath()
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                val target = File(targetDir, entry.name)
                if (!target.canonicalFile.toPath().startsWith(root)) {
                    throw IOException("Zip entry ${entry.name} resolves outside ${targetDir.path}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }
        return targetDir
    }
}
