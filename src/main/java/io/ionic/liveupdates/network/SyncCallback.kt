package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult

/**
 * Receives the outcome of a sync: one onAppComplete for each app, then onSyncComplete.
 */
interface SyncCallback {
    fun onAppComplete(syncResult: SyncResult)

    fun onAppComplete(failResult: FailResult)

    fun onSyncComplete()
}
