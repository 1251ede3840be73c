package io.ionic.liveupdates.data

import android.content.Context
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.Strategy
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Device
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The local store of the registered apps and the downloaded snapshots, kept as JSON in
 * SharedPreferences: one key for each app and one for each snapshot.
 */
internal object DataManager {

    private const val PREFS_DATA_ID = "io.ionic.liveupdates.data"
    private const val APP = "APP_"
    private const val SNAPSHOT = "SNAPSHOT_"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_DATA_ID, Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        SharedPrefsManager.initialize(context)
    }

    fun getApp(context: Context, appId: String): App? =
        prefs(context).getString(APP + appId, null)?.let { Json.decodeFromString<App>(it) }

    fun saveApp(context: Context, app: App) {
        prefs(context).edit().putString(APP + app.id, Json.encodeToString(app)).apply()
    }

    fun getSnapshot(context: Context, snapshotId: String): Snapshot? =
        prefs(context).getString(SNAPSHOT + snapshotId, null)?.let { Json.decodeFromString<Snapshot>(it) }

    fun getSnapshots(context: Context): List<Snapshot> =
        prefs(context).all.filterKeys { it.startsWith(SNAPSHOT) }.values
            .map { Json.decodeFromString<Snapshot>(it as String) }

    /**
     * Inserts the snapshot, or replaces the record with the same id.
     */
    fun addSnapshot(context: Context, snapshot: Snapshot) {
        prefs(context).edit().putString(SNAPSHOT + snapshot.id, Json.encodeToString(snapshot)).apply()
    }

    fun deleteSnapshot(context: Context, snapshotId: String) {
        prefs(context).edit().remove(SNAPSHOT + snapshotId).apply()
    }

    fun updateLastSync(context: Context, appId: String) {
        val app = getApp(context, appId) ?: return
        app.lastSync = System.currentTimeMillis()
        saveApp(context, app)
    }

    fun getLastSync(context: Context, appId: String): Long = getApp(context, appId)?.lastSync ?: -1

    /**
     * The check request for the app's channel, carrying the channel's current snapshot and build.
     * Null when the app is not stored.
     */
    fun getCheckUpdateData(context: Context, liveUpdate: LiveUpdate): CheckRequest? {
        val app = getApp(context, liveUpdate.appId) ?: return null
        val checkUpdateModel = SharedPrefsManager.getCheckUpdateData(context, liveUpdate.appId)

        val device = Device(checkUpdateModel.binary, checkUpdateModel.device)
        app.getCurrentSnapshot(liveUpdate.channelName)?.let { snapshotId ->
            device.snapshot = snapshotId
            device.build = getSnapshot(context, snapshotId)?.buildId
        }

        val checkRequest = CheckRequest(device, liveUpdate.appId, liveUpdate.channelName, false)
        checkRequest.manifest = liveUpdate.updateStrategy == Strategy.DIFFERENTIAL
        return checkRequest
    }

    /**
     * Drops the stored apps, and the snapshot records too unless [retainCache]. The device id,
     * kept by [SharedPrefsManager], survives.
     */
    fun reset(context: Context, retainCache: Boolean) {
        val editor = prefs(context).edit()
        prefs(context).all.keys
            .filter { it.startsWith(APP) || (!retainCache && it.startsWith(SNAPSHOT)) }
            .forEach { editor.remove(it) }
        editor.apply()
    }
}
