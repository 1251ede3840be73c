/*
 * Runs the sync for one app inside the current coroutine while keeping LiveUpdateManager.syncJobs
 * in step with it. The job is registered before syncApp starts so it can be found and canceled,
 * and it is removed once the sync returns or is canceled. Both registry changes happen while
 * holding syncSemaphore, and the first release expects the caller to have taken the permit.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Runs a sync task for a single app.
 *
 * @param appId App identifier.
 * @param context Context used for the sync.
 * @param callback Sync callback.
 * @param entry LiveUpdate instance entry.
 */
suspend fun CoroutineScope.runSyncJob(
    appId: String,
    context: Context,
    callback: SyncCallback?,
    entry: Map.Entry<String, LiveUpdate>
) {
    val job = coroutineContext.job
    LiveUpdateManager.syncJobs[appId] = job
    LiveUpdateManager.syncSemaphore.release()

    try {
        LiveUpdateManager.syncApp(context, appId, callback)
    } catch (e: CancellationException) {
        Logger.debug("Update task canceled for $appId")
        val liveUpdateInstance = LiveUpdateManager.instances[appId]
        // Cancellation is turned into a CANCELED app state and a FailResult with step CANCEL,
        // delivered on the main scope.
        liveUpdateInstance?.appState = AppState.CANCELED
        LiveUpdateManager.mainScope.launch {
            callback?.onAppComplete(
                FailResult(
                    liveUpdate = entry.value,
                    failStep = FailStep.CANCEL,
                    failMsg = "Sync canceled."
                )
            )
        }
    }

    LiveUpdateManager.syncSemaphore.acquire()
    LiveUpdateManager.syncJobs.remove(appId)
    LiveUpdateManager.syncSemaphore.release()
}
