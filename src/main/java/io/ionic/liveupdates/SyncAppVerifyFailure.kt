/*
 * Reports to the optional callback that secure update verification failed, as a verify-step
 * failure carrying the live update and a fixed message.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppVerifyFailure(
  private val callback: SyncCallback?,
  private val liveUpdateInstance: LiveUpdate
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.VERIFY,
        "Secure Live Update Verification failed."
      )
    )
  }
}
