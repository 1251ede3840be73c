/*
 * Reports to the callback, if present, that this app failed at the UPDATE step. Without a
 * callback, nothing happens.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun reportUpdateFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    callback?.onAppComplete(
        FailResult(
            liveUpdateInstance,
            FailStep.UPDATE,
            "Update failed."
        )
    )
}
