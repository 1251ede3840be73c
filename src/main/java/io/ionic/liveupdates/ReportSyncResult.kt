package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

/**
 * Reports a successful sync of this app, with the snapshot and where it came from.
 */
internal fun reportSyncResult(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate,
    currentSnapshot: Snapshot,
    updateSource: Source
) {
    callback?.onAppComplete(
        SyncResult(
            liveUpdateInstance,
            currentSnapshot,
            updateSource,
            true
        )
    )
}
