/*
 * Keeps live update state in Android SharedPreferences across two files. The common file holds a
 * device UUID, and the deploy file holds per-app keys made by prefixing the app id: channel,
 * current version id, current build id and last sync time. The update methods write these values.
 * getAppData and getCheckUpdateData read them back and fill in defaults for missing keys.
 * initialize must run before getCheckUpdateData, or the device id comes back empty.
 */
package io.ionic.liveupdates.data

import android.content.Context
import io.ionic.liveupdates.data.model.AppModel
import io.ionic.liveupdates.data.model.network.CheckUpdateModel

object SharedPrefsManager {

    private const val PREFS_ID = "com.ionic.common.preferences"
    private const val PREFS_DEPLOY_ID = "com.ionic.deploy.preferences"
    private const val PREFS_KEY = "liveUpdatesSavedPrefs"
    private const val CUSTOM_PREFS_KEY = "liveUpdatesCustomPrefs"

    /**
     * Key prefixes are joined directly to the app id, so app "abc" stores its channel under
     * "CH_abc".
     */
    private const val CHANNEL = "CH_"
    private const val CURRENT_VERSION_ID = "CVID_"
    private const val CURRENT_BUILD_ID = "CBID_"
    private const val LAST_SYNC = "LAST_SYNC"

    /**
     * Initialize preferences and persist device UUID
     */
    fun initialize(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE)
        // Returns the stored UUID if present, otherwise a fresh random one. Writing it back makes
        // the first generated value stick across later calls.
        val deviceUUID = sharedPrefs.getString(
            "uuid",
            java.util.UUID.randomUUID().toString()
        )
        sharedPrefs.edit().putString("uuid", deviceUUID).apply()
    }

    /**
     * Wipe out all live update app data stored in Shared Preferences
     */
    fun reset(context: Context) {
        // Clears only the deploy file, so the device UUID in the common file survives a reset.
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        sharedPrefs.edit().clear().apply()
    }

    fun updateAppChannel(context: Context, appId: String, appChannel: String) {
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        sharedPrefs.edit().putString(CHANNEL + appId, appChannel).apply()
    }

    fun updateLastSync(context: Context, appId: String) {
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        // Unlike the other keys, this one adds an underscore, e.g. "LAST_SYNC_abc", and stores
        // wall-clock milliseconds.
        sharedPrefs.edit().putLong("${LAST_SYNC}_$appId", System.currentTimeMillis()).apply()
    }

    fun getLastSync(context: Context, appId: String): Long {
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        // -1 means no sync has been recorded for this app.
        return sharedPrefs.getLong("${LAST_SYNC}_$appId", -1)
    }


    /**
     * Update app details in SharedPreferences
     */
    fun updateAppData(
        context: Context,
        appId: String,
        currentVersionId: String,
        currentBuildId: String
    ) {
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        // Both ids go through one editor, so a single apply stores them together.
        sharedPrefs.edit()
            ?.putString(CURRENT_VERSION_ID + appId, currentVersionId)
            ?.putString(CURRENT_BUILD_ID + appId, currentBuildId)
            ?.apply()
    }

    /**
     * Get all the saved app data and return as model object
     */
    fun getAppData(context: Context, appId: String): AppModel {
        val sharedPrefs = context.getSharedPreferences(PREFS_DEPLOY_ID, Context.MODE_PRIVATE)
        val appModel = AppModel(appId)
        // A missing channel reads as "production" and missing ids read as empty strings.
        appModel.channel = sharedPrefs.getString(CHANNEL + appId, "production")!!
        appModel.currentVersionId = sharedPrefs.getString(CURRENT_VERSION_ID+appId, "")!!
        appModel.currentBuildId = sharedPrefs.getString(CURRENT_BUILD_ID+appId, "")!!

        return appModel
    }

    /**
     * Get all the saved app data and return as update object including binary and device data
     */
    fun getCheckUpdateData(context: Context, appId: String): CheckUpdateModel {
        // Only versionName is used below, and a null versionName becomes an empty binary string.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val appModel = getAppData(context, appId)

        val sharedPrefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE)
        // This is empty if initialize has not yet stored a UUID.
        val deviceUUID = sharedPrefs.getString("uuid", "")!!

        val checkUpdateModel = CheckUpdateModel(appModel)
        checkUpdateModel.binary = packageInfo.versionName ?: ""
        checkUpdateModel.device = deviceUUID

        return checkUpdateModel
    }
}
