/*
 * Reports a check-step failure to the optional callback, with a fixed message saying the response
 * gave no download location, for the given live update.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppMissingLocation(
  private val callback: SyncCallback?,
  private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.CHECK,
        "No download location in API response. Download can't continue."
      )
    )
  }
}
