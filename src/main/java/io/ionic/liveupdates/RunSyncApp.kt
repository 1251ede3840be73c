/*
 * Records the running coroutine's job under the app id and frees the permit taken in
 * launchSyncJobs, then syncs the app.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.runSyncApp(
    appId: String,
    context: Context,
    callback: SyncCallback?
) {
    val job = coroutineContext.job
    LiveUpdateManager.syncJobs[appId] = job
    LiveUpdateManager.syncSemaphore.release()
    LiveUpdateManager.syncApp(context, appId, callback)
}
