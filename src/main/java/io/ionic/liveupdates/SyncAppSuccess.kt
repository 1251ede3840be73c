/*
 * Reports a successful sync to the optional callback as a result built from the live update and
 * snapshot, always tagged with the cache as its source.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

internal class SyncAppSuccess(
    private val callback: SyncCallback?,
    private val liveUpdateInstance: LiveUpdate,
    private val snapshot: Snapshot
) {

  operator fun invoke() {
    callback?.onAppComplete(
      SyncResult(
        liveUpdateInstance,
        snapshot,
        Source.CACHE,
        false
      )
    )
  }
}
