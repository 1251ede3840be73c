/*
 * Reports to the callback, if present, that this app failed at the VERIFY step, with a fixed
 * message. Without a callback, nothing happens.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun reportVerifyFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    callback?.onAppComplete(
        FailResult(
            liveUpdateInstance,
            FailStep.VERIFY,
            "Secure Live Update Verification failed."
        )
    )
}
