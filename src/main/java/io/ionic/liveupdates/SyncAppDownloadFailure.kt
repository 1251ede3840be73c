/*
 * Tells the optional callback that fetching the update files failed, as a download-step failure
 * with a fixed message for the given live update.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppDownloadFailure(
    private val callback: SyncCallback?,
    private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.DOWNLOAD,
        "File download failed."
      )
    )
  }
}
