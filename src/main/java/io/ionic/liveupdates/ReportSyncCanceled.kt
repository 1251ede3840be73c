/*
 * Reports this app's sync to the callback, if one is given, as a CANCEL failure. Only the entry's
 * LiveUpdate value is passed on.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun reportSyncCanceled(
    callback: SyncCallback?,
    liveUpdateInstance: Map.Entry<String, LiveUpdate>
) {
    callback?.onAppComplete(
        FailResult(
            liveUpdateInstance.value,
            FailStep.CANCEL,
            "Sync canceled."
        )
    )
}
