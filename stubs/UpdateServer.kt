/*
 * STAND-IN for the live update server, which can't be had here. It is compiled with the tests and
 * the example only, never with the library. It holds apps, their channels and each channel's
 * current snapshot, and answers the library's requests on 127.0.0.1 from those files:
 *   POST /apps/{appId}/channels/check-device               the check
 *   GET  /apps/{appId}/snapshots/{id}/download              the snapshot as one zip
 *   GET  /apps/{appId}/snapshots/{id}/files/{href}          the manifest and each file
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

class UpdateServer(signingKeyPem: File? = null) : AutoCloseable {

    /** A published snapshot: its files stay in [dir]; the manifest is fixed when it is published. */
    class Snapshot(val appId: String, val id: String, val build: String, val dir: File, val manifest: String)

    private val signingKey: PrivateKey? = signingKeyPem?.let { readPrivateKey(it) }
    private val channels = ConcurrentHashMap<String, ConcurrentHashMap<String, Snapshot>>()
    private val snapshots = ConcurrentHashMap<String, Snapshot>()

    /** The path of every request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    /** While set, every request waits until it is counted down. */
    @Volatile
    var hold: CountDownLatch? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Publishes the files under [dir] as a new snapshot and makes it the channel's current one. */
    fun publish(appId: String, channel: String, dir: File): Snapshot {
        val number = published.incrementAndGet()
        val files = webFiles(dir).sortedBy { it.path }.map { file ->
            val bytes = file.readBytes()
            buildJsonObject {
                put("href", file.relativeTo(dir).invariantSeparatorsPath)
                put("size", bytes.size)
                put("integrity", "sha256-" + base64(MessageDigest.getInstance("SHA-256").digest(bytes)))
            }
        }.toList()
        val payload = base64(JsonArray(files).toString().toByteArray())
        val manifest = buildJsonObject {
            put("payload", payload)
            signingKey?.let { key ->
                val protected = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"alg":"RS256"}""".toByteArray())
                val signer = Signature.getInstance("SHA256withRSA")
                signer.initSign(key)
                signer.update("$protected.$payload".toByteArray())
                put("signatures", buildJsonArray {
                    add(buildJsonObject {
                        put("protected", protected)
                        put("signature", base64(signer.sign()))
                    })
                })
            }
        }.toString()
        val snapshot = Snapshot(appId, "snapshot-$number", "$number", dir, manifest)
        snapshots[snapshot.id] = snapshot
        point(appId, channel, snapshot.id)
        return snapshot
    }

    /** Makes a snapshot published before the channel's current one again. */
    fun point(appId: String, channel: String, snapshotId: String) {
        channels.getOrPut(appId) { ConcurrentHashMap() }[channel] = snapshots.getValue(snapshotId)
    }

    override fun close() {
        hold?.countDown()
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        hold?.await(30, TimeUnit.SECONDS)
        val parts = path.trim('/').split("/", limit = 6)
        if (parts.size < 4 || parts[0] != "apps") return notFound(exchange, "No such endpoint: $path")
        val appId = parts[1]
        val snapshot = snapshots[parts[3]]?.takeIf { parts[2] == "snapshots" && it.appId == appId }
        when {
            parts[2] == "channels" && parts[3] == "check-device" && exchange.requestMethod == "POST" ->
                check(exchange, appId)
            snapshot != null && parts.size == 5 && parts[4] == "download" ->
                send(exchange, 200, zip(snapshot), "application/zip")
            snapshot != null && parts.size == 6 && parts[4] == "files" && parts[5] == MANIFEST ->
                send(exchange, 200, snapshot.manifest.toByteArray(), "application/json")
            snapshot != null && parts.size == 6 && parts[4] == "files" && File(snapshot.dir, parts[5]).isFile ->
                send(exchange, 200, File(snapshot.dir, parts[5]).readBytes(), "application/octet-stream")
            else -> notFound(exchange, "No such file: $path")
        }
    }

    private fun check(exchange: HttpExchange, appId: String) {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val channel = request["channel_name"]?.jsonPrimitive?.contentOrNull
        // A channel with nothing published on it yet has no update for an app the server knows.
        val current = (channels[appId] ?: return notFound(exchange, "No app $appId"))[channel]
        val device = request["device"]?.jsonObject
        val update = current?.takeIf { device?.get("snapshot")?.jsonPrimitive?.contentOrNull != it.id }
        val data = buildJsonObject {
            put("available", update != null)
            put("compatible", true)
            put("partial", false)
            put("incompatibleUpdateAvailable", false)
            if (update != null) {
                val base = "$url/apps/$appId/snapshots/${update.id}"
                put("snapshot", update.id)
                put("build", update.build)
                val manifest = request["manifest"]?.jsonPrimitive?.booleanOrNull == true
                put("url", if (manifest) "$base/files/$MANIFEST" else "$base/download")
            }
        }
        send(exchange, 200, JsonObject(mapOf("data" to data, "meta" to meta(200))).toString().toByteArray(), "application/json")
    }

    private fun zip(snapshot: Snapshot): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            webFiles(snapshot.dir).forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(snapshot.dir).invariantSeparatorsPath))
                zip.write(file.readBytes())
            }
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(snapshot.manifest.toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun notFound(exchange: HttpExchange, message: String) {
        val error = buildJsonObject {
            put("message", message)
            put("type", "NotFound")
        }
        send(exchange, 404, JsonObject(mapOf("error" to error, "meta" to meta(404))).toString().toByteArray(), "application/json")
    }

    private fun meta(status: Int) = buildJsonObject {
        put("status", status.toString())
        put("request_id", "request-${requests.size}")
        put("version", "stand-in")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private companion object {
        const val MANIFEST = "live-update-manifest.json"

        /** Numbers the snapshots of every stand-in, so that their ids never repeat. */
        val published = AtomicInteger()

        /** The snapshot's web files: every file under [dir] but a manifest of its own. */
        fun webFiles(dir: File) = dir.walk().filter { it.isFile && it.name != MANIFEST }

        fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun readPrivateKey(pem: File): PrivateKey {
            val der = Base64.getMimeDecoder().decode(pem.readText().lines().filterNot { it.startsWith("-----") }.joinToString(""))
            return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
        }
    }
}
