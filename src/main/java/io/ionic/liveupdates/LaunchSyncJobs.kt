/*
 * Launches one coroutine per app and returns their jobs in map order. Each permit taken here is
 * freed on the skip branch, or by runSyncApp once it has recorded its job.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchSyncJobs(syncApps: MutableMap<String, LiveUpdate>, context: Context, callback: SyncCallback?): List<Job> = syncApps.map { entry ->
    val appId = entry.key
    // The permit is released once the job is registered or the app is skipped
    LiveUpdateManager.syncSemaphore.acquire()
    // A skipped app still yields a Job: the coroutine that reports progress on the main scope.
    if (LiveUpdateManager.syncJobs[appId]?.isActive == true) {
        Logger.debug("Skipped adding sync task for $appId, one in progress!")
        LiveUpdateManager.syncSemaphore.release()
        LiveUpdateManager.mainScope.launch {
            reportSyncInProgress(callback, entry)
        }

    } else {
        LiveUpdateManager.liveUpdateIOScope.launch {
            runSyncApp(appId, context, callback)
        }
    }
}
