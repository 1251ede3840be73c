/*
 * Marks the live update as failed, then forwards an already built failure result; the state
 * changes even when no callback is set.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppFailedState(
  private val liveUpdateInstance: LiveUpdate,
  private val callback: SyncCallback?,
  private val downloadResult: FailResult
) {

  operator fun invoke() {
    liveUpdateInstance.appState = AppState.FAILED
    callback?.onAppComplete(downloadResult)
  }
}
