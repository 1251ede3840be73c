/*
 * Tests LiveUpdateManager's calls outside a normal sync. It covers registration and the logging
 * switch, pruning of snapshot folders by count and by app version, and reset with and without the
 * cache. It also covers rejection of custom URL tokens and the step-by-step check, download,
 * extract, verify and apply calls in blocking and callback forms. Each test relies on HostTest's
 * server and setup, which sets maxVersions to 3. The last test checks SharedPrefsManager's stored
 * data directly.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.SharedPrefsManager
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.network.CheckCallback
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.DownloadCallback
import io.ionic.liveupdates.network.ExtractCallback
import io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException
import io.ionic.liveupdates.urltokenvalidation.PublicKeyException
import java.io.File
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ManageTest : HostTest() {

    /**
     * Snapshots are stored as folders named <appId>/<snapshot id> under the live-updates
     * directory, and the tests look at these folders to see what cleaning or reset deleted.
     */
    private fun snapshotDir(id: String) = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app/$id")

    /**
     * Publishes a snapshot whose only file is index.html, syncs it, and returns the published
     * snapshot so its id can be checked later.
     */
    private fun publishAndSync(content: String) =
        server.publish("app", "production", web("index.html" to content)).also { sync() }

    @Test
    fun registeredAppsAreListedAndLoggingFollowsTheSwitch() {
        // Registering the same app id twice leaves only the second instance in getApps.
        val first = register()
        val replacement = register()

        assertTrue(LiveUpdateManager.getLiveUpdatesDirectory(context).isDirectory)
        assertEquals(mapOf("app" to replacement), LiveUpdateManager.getApps())
        assertFalse(LiveUpdateManager.getApps().containsValue(first))

        // The log check looks for "not-registered", which also matches "also-not-registered".
        // Because the second id is asserted absent, the match must come from the sync made while
        // logging was on.
        LiveUpdateManager.loggingEnabled(true)
        LiveUpdateManager.sync(context, "not-registered")
        LiveUpdateManager.loggingEnabled(false)
        LiveUpdateManager.sync(context, "also-not-registered")
        val logged = ShadowLog.getLogs().map { it.msg }
        assertTrue(logged.any { "not-registered" in it })
        assertFalse(logged.any { "also-not-registered" in it })
    }

    @Test
    fun cleanVersionsKeepsTheNewestUnusedSnapshots() {
        register()
        // This overrides HostTest's limit of 3, so four synced snapshots exceed it.
        LiveUpdateManager.maxVersions = 1
        val snapshots = listOf("1", "2", "3", "4").map { publishAndSync(it) }

        // Snapshot 4 is current and 3 is the newest older one, so the expected result deletes 1
        // and 2. The limit therefore counts the snapshots kept besides the one in use.
        LiveUpdateManager.cleanVersions(context)

        assertEquals(listOf(false, false, true, true), snapshots.map { snapshotDir(it.id).exists() })
        assertEquals(mapOf("index.html" to "4"), files())
    }

    @Test
    fun cleanStaleVersionsDropsSnapshotsOfAnotherVersion() {
        register()
        // Robolectric's package info can be changed, so setting versionName makes later syncs and
        // cleaning run under a different app version.
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val old = publishAndSync("built for 1.0")
        packageInfo.versionName = "2.0"
        val current = publishAndSync("built for 2.0")

        // Under version 2.0, cleaning deletes the snapshot synced under 1.0 and keeps the current
        // one.
        LiveUpdateManager.cleanStaleVersions(context, "app")
        assertFalse(snapshotDir(old.id).exists())
        assertEquals(mapOf("index.html" to "built for 2.0"), files())

        // After moving to 3.0, the first clean only stops serving the current snapshot, so files()
        // becomes null while its folder remains. The second clean deletes the folder.
        packageInfo.versionName = "3.0"
        LiveUpdateManager.cleanStaleVersions(context, "app")
        assertNull(files())
        assertTrue(snapshotDir(current.id).exists())
        LiveUpdateManager.cleanStaleVersions(context, "app")
        assertFalse(snapshotDir(current.id).exists())
    }

    @Test
    fun resetForgetsTheUpdatesAndKeepsTheCacheOnlyWhenAsked() {
        register()
        val snapshot = publishAndSync("one")

        // Keeping the cache forgets the current snapshot and sets the last sync back to -1 but
        // leaves the folder, so the next sync of the same snapshot reports CACHE.
        LiveUpdateManager.reset(context, retainCache = true)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
        assertEquals(-1, LiveUpdateManager.getLastSync(context, "app"))
        assertEquals(Source.CACHE, sync().results.single().source)

        // A default reset also deletes the snapshot folders, so the same snapshot has to be
        // downloaded again.
        LiveUpdateManager.reset(context)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
        assertFalse(snapshotDir(snapshot.id).exists())
        assertEquals(Source.DOWNLOAD, sync().results.single().source)
        assertEquals(mapOf("index.html" to "one"), files())
    }

    @Test
    fun customUrlTokensWithoutAValidSignatureAreRefused() {
        // The token is built from three URL-safe Base64 parts: a header, a payload naming this
        // package and a URL, and a signature of 256 bytes that are all 1. The test expects this
        // signature to be rejected with InvalidSignatureException.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray())
        val payload = encoder.encodeToString("""{"android":{"packageNames":["${context.packageName}"]},"url":"http://localhost:1"}""".toByteArray())
        val forged = "$header.$payload.${encoder.encodeToString(ByteArray(256) { 1 })}"

        assertThrows(InvalidSignatureException::class.java) { LiveUpdateManager.setCustomUrl(context, forged) }
        // A string with no token structure fails with PublicKeyException instead. In both cases
        // Client.customUrl keeps the test server's url.
        assertThrows(PublicKeyException::class.java) { LiveUpdateManager.setCustomUrl(context, "not-a-token") }
        assertEquals(server.url, Client.customUrl)
    }

    @Test
    fun stepByStepCallsApplyASnapshot() {
        register(strategy = Strategy.ZIP, secure = true)
        server.publish("app", "production", web("index.html" to "step by step"))

        // The blocking steps chain as follows. The check gives the snapshot and build ids,
        // download gives the zip, and extract gives the folder. Verify checks the folder's
        // signature, and apply makes the folder the app's current snapshot.
        val data = LiveUpdateManager.checkForUpdate(context, "app")!!.success!!.data
        val zip = LiveUpdateManager.downloadUpdate(context, "app", data.snapshot!!)!!.file!!
        val dir = LiveUpdateManager.extractUpdate("app", zip)!!
        assertTrue(LiveUpdateManager.verifyUpdate(context, "app", dir))
        LiveUpdateManager.applyUpdate(context, "app", data.snapshot!!, data.build!!)

        assertEquals(mapOf("index.html" to "step by step"), files())
        // checkForUpdate returns null for an app id that was never registered.
        assertNull(LiveUpdateManager.checkForUpdate(context, "not-registered"))
    }

    @Test
    fun stepByStepCallbacksReportEachStep() {
        register(strategy = Strategy.ZIP, secure = true)
        server.publish("app", "production", web("index.html" to "callbacks"))

        // Each callback completes a future, so the test can wait up to 30 seconds for a step's
        // result before starting the next step.
        val check = CompletableFuture<CheckResponse?>()
        LiveUpdateManager.checkForUpdate(context, "app", object : CheckCallback {
            override fun onComplete(result: CheckResponse?) { check.complete(result) }
        })
        val snapshotId = check.get(30, TimeUnit.SECONDS)!!.success!!.data.snapshot!!
        val download = CompletableFuture<DownloadResponse?>()
        LiveUpdateManager.downloadUpdate(context, "app", snapshotId, object : DownloadCallback {
            override fun onComplete(result: DownloadResponse?) { download.complete(result) }
        })
        val extract = CompletableFuture<File?>()
        val extractTo = object : ExtractCallback {
            override fun onComplete(result: File?) { extract.complete(result) }
        }
        LiveUpdateManager.extractUpdate("app", download.get(30, TimeUnit.SECONDS)!!.file!!, extractTo)
        val dir = extract.get(30, TimeUnit.SECONDS)!!

        // Changing a file after extraction makes verifyUpdate return false.
        File(dir, "index.html").writeText("changed after signing")
        assertFalse(LiveUpdateManager.verifyUpdate(context, "app", dir))
        // A .zip file that holds plain text makes extractUpdate return null and leaves the app in
        // FAILED.
        val notAZip = File(temp.root, "not-a.zip").apply { writeText("plain text") }
        assertNull(LiveUpdateManager.extractUpdate("app", notAZip))
        assertEquals(AppState.FAILED, LiveUpdateManager.getApps().getValue("app").appState)
    }

    @Test
    fun sharedPrefsKeepTheDeviceIdAcrossResets() {
        // The device id created here must be 36 characters long and must survive both resets.
        // After the resets, the channel falls back to production and the last sync to -1.
        SharedPrefsManager.initialize(context)
        val deviceId = SharedPrefsManager.getCheckUpdateData(context, "app").device
        SharedPrefsManager.updateAppChannel(context, "app", "beta")
        SharedPrefsManager.updateAppData(context, "app", "version-1", "build-1")
        SharedPrefsManager.updateLastSync(context, "app")

        val app = SharedPrefsManager.getAppData(context, "app")
        assertEquals(listOf("beta", "version-1", "build-1"), listOf(app.channel, app.currentVersionId, app.currentBuildId))
        assertTrue(SharedPrefsManager.getLastSync(context, "app") > 0)
        // binary reads 1.0 here because this test leaves the package's versionName unchanged.
        assertEquals("1.0", SharedPrefsManager.getCheckUpdateData(context, "app").binary)

        SharedPrefsManager.reset(context)
        LiveUpdateManager.reset(context)
        SharedPrefsManager.initialize(context)
        assertEquals(deviceId, SharedPrefsManager.getCheckUpdateData(context, "app").device)
        assertEquals("production", SharedPrefsManager.getAppData(context, "app").channel)
        assertEquals(-1, SharedPrefsManager.getLastSync(context, "app"))
        assertEquals(36, deviceId.length)
    }
}
