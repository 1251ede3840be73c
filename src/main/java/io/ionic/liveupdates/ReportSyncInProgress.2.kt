package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Sent for an app whose sync job is still active, reported as a CHECK failure.
 */
internal fun reportSyncInProgress(
    callback: SyncCallback?,
    liveUpdateInstance: Map.Entry<String, LiveUpdate>
) {
    callback?.onAppComplete(
        FailResult(
            liveUpdateInstance.value,
            FailStep.CHECK,
            "Sync already in progress."
        )
    )
}
