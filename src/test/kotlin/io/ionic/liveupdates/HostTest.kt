package io.ionic.liveupdates

import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

/**
 * The host app's part, as in the example: the stand-in server, the APK's assets and a callback
 * that records what a sync reports.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {

    @get:Rule
    val temp = TemporaryFolder()

    val context = RuntimeEnvironment.getApplication()
    lateinit var server: UpdateServer

    @Before
    fun startHost() {
        server = UpdateServer(File("stubs/signing_key.pem"))
        Client.customUrl = server.url
        LiveUpdateManager.secureLiveUpdatePEM = "update_server_public.pem"
        LiveUpdateManager.maxVersions = 3
        LiveUpdateManager.getApps().clear()
        LiveUpdateManager.initialize(context)
    }

    @After
    fun stopHost() {
        LiveUpdateManager.cancelSync()
        server.close()
    }

    /** A new folder of web files, name to content. */
    fun web(vararg files: Pair<String, String>): File {
        val dir = temp.newFolder()
        files.forEach { (name, content) -> File(dir, name).apply { parentFile.mkdirs() }.writeText(content) }
        return dir
    }

    fun register(appId: String = "app", strategy: Strategy = Strategy.DIFFERENTIAL, secure: Boolean = false, assets: String? = null) =
        LiveUpdate(appId, "production", secure, strategy).also {
            it.assetPath = assets
            LiveUpdateManager.addLiveUpdateInstance(context, it)
        }

    /** The files of the app's current snapshot, name to content, without the manifest. */
    fun files(appId: String = "app"): Map<String, String>? =
        LiveUpdateManager.getLatestAppDirectory(context, appId)?.let { dir ->
            dir.walk().filter { it.isFile && it.name != "live-update-manifest.json" }
                .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readText() }
        }

    /** The web files requested from the server while [block] ran, the manifest left out. */
    fun fetched(block: () -> Unit): List<String> {
        val before = server.requests.size
        block()
        return server.requests.drop(before).filter { "/files/" in it }.map { it.substringAfter("/files/") }
            .filter { it != "live-update-manifest.json" }
    }

    /** Starts a sync through [start] and runs the main looper until it reports onSyncComplete. */
    fun sync(start: (Recorder) -> Unit = { LiveUpdateManager.sync(context, callback = it) }) = Recorder().also {
        start(it)
        it.await()
    }

    class Recorder : SyncCallback, ProgressCallback {
        val events = mutableListOf<Any>()
        val progress = mutableListOf<Double>()
        val results get() = events.filterIsInstance<SyncResult>()
        val failures get() = events.filterIsInstance<FailResult>()

        /** What came off the main thread, where a host's UI work in a callback would fail. */
        val offMain = mutableListOf<Any>()

        override fun onAppComplete(syncResult: SyncResult) = record(syncResult)
        override fun onAppComplete(failResult: FailResult) = record(failResult)
        override fun onSyncComplete() = record(COMPLETE)

        private fun record(event: Any) = synchronized(events) {
            events += event
            if (!Looper.getMainLooper().isCurrentThread) offMain += event
        }
        override fun onProgress(appId: String, progress: Double) {
            this.progress += progress
        }

        fun await() {
            val end = System.currentTimeMillis() + 30_000
            while (COMPLETE !in synchronized(events) { events.toList() }) {
                if (System.currentTimeMillis() > end) fail("No onSyncComplete: $events")
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf<Any>(), offMain)
        }
    }

    companion object {
        const val COMPLETE = "onSyncComplete"
    }
}
