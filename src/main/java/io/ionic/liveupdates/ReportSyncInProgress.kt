package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Reports that a sync is already in progress.
 *
 * @param callback Sync callback.
 * @param entry LiveUpdate instance entry.
 */
fun reportSyncInProgress(
    callback: SyncCallback?,
    entry: Map.Entry<String, LiveUpdate>
) {
    // Called on the caller's thread and reported as a CHECK failure, not a CANCEL one.
    callback?.onAppComplete(
        FailResult(
            liveUpdate = entry.value,
            failStep = FailStep.CHECK,
            failMsg = "Sync already in progress."
        )
    )
}
