/*
 * Reports to the optional callback, as a check-step failure with a fixed message, that a snapshot
 * or build identifier was null, so the download stops.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppMissingIds(
  private val callback: SyncCallback?,
  private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.CHECK,
        "App snapshotId or buildId was null. Download can't continue."
      )
    )
  }
}
