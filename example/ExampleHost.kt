/*
 * EXAMPLE HOST: does a host app's part under Robolectric, against the update-server stand-in in
 * stubs/. The app ships the web files in assets/public and the server's public key; it registers
 * one app, syncs, publishes a second snapshot that changes one file and syncs again.
 * Run it with the README's example command; the default test run leaves it out.
 */
package example

import android.os.Looper
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

/**
 * Robolectric supplies the Android application and the main looper that the library's calls and
 * callbacks need, so the host's part runs as a plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The first snapshot starts as a copy of the bundled web files with index.html replaced,
        // so it differs from the shipped assets in that one file.
        val first = Files.createTempDirectory("web").toFile()
        File("example/assets/public").copyRecursively(first)
        File(first, "index.html").writeText("<h1>First snapshot</h1>\n")

        // The server is built from the signing key, and use closes it when the block ends, after
        // both syncs.
        UpdateServer(File("stubs/signing_key.pem")).use { server ->
            Client.customUrl = server.url
            // This names the public key file the app ships. The app below sets
            // usesSecureLiveUpdates, so its updates are checked against that key.
            LiveUpdateManager.secureLiveUpdatePEM = "update_server_public.pem"
            LiveUpdateManager.initialize(context)
            val app = LiveUpdate("example-app", "production", usesSecureLiveUpdates = true)
            // assetPath points at the web files bundled under the APK's assets, so files a
            // snapshot shares with them need not be fetched.
            app.assetPath = "public"
            LiveUpdateManager.addLiveUpdateInstance(context, app)

            // publish returns the new snapshot, and its id is printed so each sync's output can be
            // matched to it.
            println("Publishing ${server.publish("example-app", "production", first).id}")
            syncAndPrint()

            // The second snapshot copies the first and rewrites only app.js, so the second sync
            // has a single changed file to bring in.
            val second = Files.createTempDirectory("web").toFile()
            first.copyRecursively(second, overwrite = true)
            File(second, "app.js").writeText("console.log(\"second snapshot\");\n")
            println("Publishing ${server.publish("example-app", "production", second).id}")
            syncAndPrint()
        }
    }

    /**
     * Syncs every registered app, blocks until onSyncComplete, then prints each file of the app's
     * latest directory.
     */
    private fun syncAndPrint() {
        var complete = false
        // One object serves as both SyncCallback and ProgressCallback, so passing it as the
        // callback also brings in progress reports.
        LiveUpdateManager.sync(context, callback = object : SyncCallback, ProgressCallback {
            override fun onProgress(appId: String, progress: Double) =
                println("  progress $appId: $progress")

            override fun onAppComplete(syncResult: SyncResult) =
                println("  synced ${syncResult.liveUpdate.appId}: ${syncResult.snapshot?.id} from ${syncResult.source}")

            override fun onAppComplete(failResult: FailResult) =
                println("  failed ${failResult.liveUpdate.appId} at ${failResult.failStep}: ${failResult.failMsg}")

            override fun onSyncComplete() {
                complete = true
                println("  sync complete")
            }
        })
        // The sync's callbacks are delivered on the main looper. Under Robolectric they run only
        // when the test idles that looper, so without this loop onSyncComplete would never arrive.
        while (!complete) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Returns without listing anything when the app has no current snapshot, for example when
        // the sync failed.
        val directory = LiveUpdateManager.getLatestAppDirectory(context, "example-app") ?: return
        println("  files in ${directory.name}:")
        directory.walk().filter { it.isFile }.sortedBy { it.path }.forEach {
            // Each file is printed by its path relative to the snapshot folder, with at most 60
            // characters of its first line.
            println("    ${it.relativeTo(directory)}: ${it.readLines().first().take(60)}")
        }
    }
}
