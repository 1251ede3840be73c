/*
 * Tells the optional callback that extracting the download failed, as an unpack-step failure with
 * a fixed message for the given live update.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppUnzipFailure(
    private val callback: SyncCallback?,
    private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.UNPACK,
        "Unzip failed."
      )
    )
  }
}
