package io.ionic.liveupdates

import java.io.File

internal class UpdateFileFilter(private val updatePath: File) {

  // Keeps regular files only, leaving out the update's own manifest
  operator fun invoke(file: File): File? {
    // Exact path-string match: with updatePath "/u", only "/u/live-update-manifest.json" is
    // dropped.
    return if (file.isDirectory ||
      file.path == updatePath.path + File.separator + LiveUpdateManager.SECURE_LIVE_UPDATES_MANIFEST
    ) {
      null
    } else {
      file
    }
  }
}
