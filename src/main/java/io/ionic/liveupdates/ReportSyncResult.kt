package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback
import kotlin.jvm.internal.Ref

/**
 * Reports success with the source the shared updateSource ref holds at call time.
 */
internal fun reportSyncResult(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate,
    currentSnapshot: Snapshot,
    updateSource: Ref.ObjectRef<Source>
) {
    callback?.onAppComplete(
        SyncResult(
            liveUpdateInstance,
            currentSnapshot,
            updateSource.element,
            true
        )
    )
}
