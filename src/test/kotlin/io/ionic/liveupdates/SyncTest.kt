/*
 * Runs whole syncs against HostTest's server and checks what each reports and leaves on disk. Each
 * test publishes snapshots, syncs through a Recorder, and compares the results, the file names
 * fetched and files(). The tests cover manifest and zip downloads, and reuse of bundled assets and
 * cached snapshots. They also cover signature checks, the two no-update cases, failures at check
 * and download, sequential runs, and refusing or canceling a sync already in progress.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.network.Client
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.UpdateServer

class SyncTest : HostTest() {

    @Test
    fun firstSyncDownloadsEveryFileOfTheSnapshot() {
        // A first sync downloads every file, reports DOWNLOAD with a changed directory, and ends
        // progress at 1.0. With one app, the overall last-sync time equals that app's.
        register()
        val snapshot = server.publish("app", "production", web("index.html" to "one", "js/app.js" to "two"))

        val sync = sync()

        val result = sync.results.single()
        assertEquals(snapshot.id, result.snapshot?.id)
        assertEquals(Source.DOWNLOAD, result.source)
        assertTrue(result.latestAppDirectoryChanged)
        assertEquals(mapOf("index.html" to "one", "js/app.js" to "two"), files())
        assertEquals(1.0, sync.progress.last(), 0.0)
        assertEquals(COMPLETE, sync.events.last())
        assertEquals(AppState.UPDATED, result.liveUpdate.appState)
        assertTrue(LiveUpdateManager.getLastSync(context, "app") > 0)
        assertEquals(LiveUpdateManager.getLastSync(context, "app"), LiveUpdateManager.getLastSync(context))
    }

    @Test
    fun nextSnapshotFetchesOnlyChangedFiles() {
        register()
        server.publish("app", "production", web("same.js" to "same", "changed.js" to "old", "dropped.js" to "gone"))
        sync()
        // The next snapshot keeps same.js unchanged, changes changed.js and drops dropped.js.
        server.publish("app", "production", web("same.js" to "same", "changed.js" to "new"))

        val fetched = fetched { assertEquals(Source.DOWNLOAD, sync().results.single().source) }

        // Only the changed file is fetched, the dropped file is gone from the new folder, and no
        // tmp_ working folder is left beside the snapshots.
        assertEquals(listOf("changed.js"), fetched)
        assertEquals(mapOf("same.js" to "same", "changed.js" to "new"), files())
        assertFalse(File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app").list()!!.any { it.startsWith("tmp_") })
    }

    @Test
    fun bundledAssetsServeTheFilesTheyShare() {
        register(assets = "public")
        // The published app.js matches the bundled asset, so only index.html and new.js should be
        // requested. They are compared as a set so that request order does not matter.
        val bundled = File("example/assets/public/app.js").readText()
        server.publish("app", "production", web("app.js" to bundled, "index.html" to "changed", "new.js" to "new"))

        val fetched = fetched { sync() }

        assertEquals(setOf("index.html", "new.js"), fetched.toSet())
        assertEquals(mapOf("app.js" to bundled, "index.html" to "changed", "new.js" to "new"), files())
    }

    @Test
    fun zipStrategyUnpacksAndVerifiesTheSnapshot() {
        register(strategy = Strategy.ZIP, secure = true)
        val snapshot = server.publish("app", "production", web("index.html" to "zipped", "css/site.css" to "body {}"))

        val sync = sync()

        assertEquals(snapshot.id, sync.results.single().snapshot?.id)
        // The ZIP strategy requests the snapshot's download endpoint, and the zip is deleted once
        // it has been unpacked.
        assertTrue(server.requests.any { it.endsWith("/${snapshot.id}/download") })
        assertEquals(mapOf("index.html" to "zipped", "css/site.css" to "body {}"), files())
        assertFalse(File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app/${snapshot.id}.zip").exists())
    }

    @Test
    fun secureUpdatesNeedAValidSignatureAndMatchingFiles() {
        register(secure = true)
        val signed = server.publish("app", "production", web("index.html" to "signed"))
        assertEquals(signed.id, sync().results.single().snapshot?.id)

        // Editing a published file after signing makes its content disagree with the signature, so
        // the update fails at UPDATE and the app ends in FAILED.
        val tampered = server.publish("app", "production", web("index.html" to "signed again"))
        File(tampered.dir, "index.html").writeText("changed after signing")
        val failure = sync().failures.single()
        assertEquals(FailStep.UPDATE, failure.failStep)
        assertEquals(AppState.FAILED, failure.liveUpdate.appState)

        // A server made without a signing key serves unsigned snapshots, which a secure app also
        // rejects at UPDATE. Throughout, the first signed snapshot stays current.
        UpdateServer().use { unsigned ->
            Client.customUrl = unsigned.url
            unsigned.publish("app", "production", web("index.html" to "unsigned"))
            assertEquals(FailStep.UPDATE, sync().failures.single().failStep)
        }
        assertEquals(mapOf("index.html" to "signed"), files())
    }

    @Test
    fun channelPointedBackReappliesTheCachedSnapshot() {
        register()
        val first = server.publish("app", "production", web("index.html" to "first"))
        sync()
        server.publish("app", "production", web("index.html" to "second"))
        sync()
        // point moves the channel back to the first snapshot, which is still on disk, so the sync
        // reapplies it from CACHE without requesting any file.
        server.point("app", "production", first.id)

        val fetched = fetched {
            val result = sync().results.single()
            assertEquals(Source.CACHE, result.source)
            assertEquals(first.id, result.snapshot?.id)
            assertTrue(result.latestAppDirectoryChanged)
        }

        assertTrue(fetched.isEmpty())
        assertEquals(mapOf("index.html" to "first"), files())
    }

    @Test
    fun noUpdateKeepsTheCurrentSnapshot() {
        val app = register()
        val snapshot = server.publish("app", "production", web("index.html" to "one"))
        sync()

        // Syncing again with nothing new leaves the directory unchanged, the app in CHECKED and no
        // available update.
        val result = sync().results.single()

        assertFalse(result.latestAppDirectoryChanged)
        assertEquals(snapshot.id, result.snapshot?.id)
        assertEquals(AppState.CHECKED, app.appState)
        assertNull(app.availableUpdate)
    }

    @Test
    fun aChannelWithNothingOnItHasNoUpdate() {
        register()
        // Only the beta channel has a snapshot, so the production app gets a result with no
        // snapshot, source CACHE and nothing to load.
        server.publish("app", "beta", web("index.html" to "beta only"))

        val result = sync().results.single()

        assertNull(result.snapshot)
        assertEquals(Source.CACHE, result.source)
        assertFalse(result.latestAppDirectoryChanged)
        assertNull(files())
    }

    @Test
    fun appsThatCannotBeSyncedAreReported() {
        register()
        register("unknown-to-server")
        server.publish("app", "production", web("index.html" to "one"))

        // The id that was never registered fails at CHECK while the registered app still succeeds,
        // and onSyncComplete still comes last.
        val unregistered = sync { LiveUpdateManager.sync(context, arrayOf("app", "not-registered"), callback = it) }
        assertEquals("not-registered", unregistered.failures.single().liveUpdate.appId)
        assertEquals(FailStep.CHECK, unregistered.failures.single().failStep)
        assertEquals(1, unregistered.results.size)
        assertEquals(COMPLETE, unregistered.events.last())

        // An app id the server has never seen fails at CHECK. By contrast, an empty channel of a
        // known app yields a result without a snapshot.
        val unknown = sync { LiveUpdateManager.sync(context, "unknown-to-server", it) }
        assertEquals(FailStep.CHECK, unknown.failures.single().failStep)
        assertEquals(AppState.FAILED, unknown.failures.single().liveUpdate.appState)

        // With no apps registered, the events are checked without awaiting, so sync must already
        // have called onSyncComplete, and nothing else, by the time it returns.
        LiveUpdateManager.getApps().clear()
        val none = Recorder()
        LiveUpdateManager.sync(context, none)
        assertEquals(listOf<Any>(COMPLETE), none.events)
    }

    @Test
    fun sequentialSyncRunsEachApp() {
        register("first")
        register("second", strategy = Strategy.ZIP)
        server.publish("first", "production", web("index.html" to "1"))
        server.publish("second", "production", web("index.html" to "2"))

        // With async false and an empty id array, every registered app is synced one after
        // another, so the results come in registration order.
        val sync = sync { LiveUpdateManager.sync(context, arrayOf(), async = false, callback = it) }

        assertEquals(listOf("first", "second"), sync.results.map { it.liveUpdate.appId })
        assertEquals(mapOf("index.html" to "2"), files("second"))
        // The overall last-sync time is the older of the two apps' times.
        val oldest = minOf(LiveUpdateManager.getLastSync(context, "first"), LiveUpdateManager.getLastSync(context, "second"))
        assertEquals(oldest, LiveUpdateManager.getLastSync(context))
    }

    @Test
    fun aSyncInProgressIsRefusedAndCanBeCanceled() {
        val app = register()
        server.publish("app", "production", web("index.html" to "one"))
        // The latch is given to the server as its hold and released only after the cancel, so the
        // first sync is still running while the second sync is refused.
        val hold = CountDownLatch(1)
        server.hold = hold

        val canceled = Recorder()
        LiveUpdateManager.sync(context, arrayOf("app"), async = false, callback = canceled)
        // Spins until the server has a request and syncJobs has a job, so the refusal and the
        // cancel below meet a sync that is running.
        while (server.requests.isEmpty() || LiveUpdateManager.syncJobs.isEmpty()) Thread.sleep(5)
        val refused = sync { LiveUpdateManager.sync(context, "app", it) }
        LiveUpdateManager.cancelSync("app")
        hold.countDown()
        // The canceled sync reports "Sync was canceled.", the app ends in CANCELED, and nothing is
        // applied.
        canceled.await()

        assertEquals("A sync is already in progress for this app.", refused.failures.single().failMsg)
        assertEquals("Sync was canceled.", canceled.failures.single().failMsg)
        assertEquals(AppState.CANCELED, app.appState)
        assertNull(files())
    }

    @Test
    fun cancelSyncStopsEveryRunningSync() {
        register("first")
        register("second")
        server.publish("first", "production", web("index.html" to "1"))
        server.publish("second", "production", web("index.html" to "2"))
        val hold = CountDownLatch(1)
        server.hold = hold

        val sync = Recorder()
        LiveUpdateManager.sync(context, callback = sync)
        // Waits until both apps have a request and a job, so the cancel meets two running syncs.
        while (server.requests.size < 2 || LiveUpdateManager.syncJobs.size < 2) Thread.sleep(5)
        LiveUpdateManager.cancelSync()
        hold.countDown()
        sync.await()

        // Canceling every sync yields no per-app result or failure, only onSyncComplete, unlike
        // canceling one app, which reports a failure.
        assertEquals(listOf<Any>(COMPLETE), sync.events)
        assertNull(files("first"))
        assertNull(files("second"))
    }

    @Test
    fun missingFilesFailTheDownload() {
        register()
        val snapshot = server.publish("app", "production", web("index.html" to "one", "app.js" to "two"))
        // Deleting a published file after publishing makes its fetch fail, so the sync fails at
        // DOWNLOAD and leaves no snapshot to load.
        File(snapshot.dir, "app.js").delete()

        val failure = sync().failures.single()

        assertEquals(FailStep.DOWNLOAD, failure.failStep)
        assertNull(files())
    }
}
