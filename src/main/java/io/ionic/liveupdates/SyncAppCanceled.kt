/*
 * Reports a canceled sync to the optional callback as a failure at the cancel step, with a fixed
 * message and the affected live update.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppCanceled(
    private val callback: SyncCallback?,
    private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.CANCEL,
        "Sync canceled."
      )
    )
  }
}
