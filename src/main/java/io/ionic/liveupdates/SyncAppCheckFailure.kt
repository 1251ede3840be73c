/*
 * Reports a failed update check to the optional callback as a check-step failure for the given
 * live update.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppCheckFailure(
    private val callback: SyncCallback?,
    private val liveUpdateInstance: LiveUpdate,
    private val checkResponse: CheckResponse
) {

  operator fun invoke() {
    callback?.onAppComplete(
      FailResult(
        liveUpdateInstance,
        FailStep.CHECK,
        checkResponse.error?.error?.message
      )
    )
  }
}
