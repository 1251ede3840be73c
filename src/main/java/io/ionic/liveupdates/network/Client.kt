package io.ionic.liveupdates.network

import android.content.Context
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.Logger
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Singleton responsible for calling Ionic API endpoints.
 */
@OptIn(ExperimentalSerializationApi::class)
internal object Client {

    private const val API_PROD = "https://api.ionicjs.com"
    private const val API_STAGE = "https://api-staging.ionicjs.com"

    /**
     * Custom base URL used in place of the production API when set.
     */
    internal var customUrl: String? = null

    /**
     * One shared OkHttpClient serves every call, so its connection pool and thread pools are
     * reused across requests.
     */
    private val client = OkHttpClient()

    /**
     * Checks whether [child], resolved against [base], stays within [base].
     */
    private fun isWithin(base: File, child: String): Boolean {
        // Both sides are canonicalized, so ".." segments and symbolic links are resolved before
        // they are compared. For example, base "/x/app" with child "../y.zip" becomes "/x/y.zip".
        // Its ancestors "/x" and "/" never equal the root, so the result is false.
        val root = File(base, ".").canonicalFile
        // A child that resolves to the root itself, such as ".", counts as within.
        var current: File? = File(base, child).canonicalFile
        // The walk stops at the filesystem root, where parentFile returns null.
        while (current != null) {
            if (current == root) return true
            current = current.parentFile
        }
        return false
    }

    private val json = Json {
        // Null properties are left out when encoding. Nullable properties missing from a response
        // decode as null.
        explicitNulls = false
        // Properties still at their default values are written into the request JSON as well.
        encodeDefaults = true
        // Lenient parsing accepts non-strict JSON, such as unquoted strings, from the server.
        isLenient = true
    }

    /**
     * Helper to get URL for check endpoint.
     */
    private fun getEndpointCheck(appId: String): String {
        // use the custom endpoint if it was provided
        val endpoint: String = customUrl ?: API_PROD

        // Neither customUrl nor API_PROD ends with "/", so the path can be joined directly. A
        // customUrl with a trailing slash would produce "//apps".
        return "$endpoint/apps/$appId/channels/check-device"
    }

    /**
     * Helper to get URL for download endpoint.
     */
    @Deprecated("Download URLs are provided by the API. Should no longer rely on this URL structure.")
    private fun getEndpointDownload(appId: String, snapshotID: String): String {
        // use the custom endpoint if it was provided
        val endpoint: String = customUrl ?: API_PROD

        return "$endpoint/apps/$appId/snapshots/$snapshotID/download"
    }

    /**
     * Posts check request to Ionic API to see if there's a new update available.
     * @param checkRequest check request payload.
     * @return check response payload or error.
     */
    fun checkForUpdate(checkRequest: CheckRequest): CheckResponse? {
        val requestJson = json.encodeToString(checkRequest)
        val requestBody = requestJson.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(getEndpointCheck(checkRequest.app_id))
            .post(requestBody)
            .build()
        try {
            // execute() blocks until the response arrives. Android rejects network calls on the
            // main thread, so callers must run this off it.
            client.newCall(request).execute().use { response ->
                val responseCode = response.code // HTTP status code
                // The body can be consumed only once. It is read into a string before close() so
                // it can still be logged and decoded afterwards.
                val responseBody: String? = response.body?.string() // Response body as null-able String
                response.close()

                // Check if the response was not successful
                if (!response.isSuccessful) {
                    if (responseBody != null) {
                        Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")
                        Logger.error("App ID - ${checkRequest.app_id}: Error Response Body: $responseBody")
                        // Attempt to decode an [ErrorResponse] from the body, if possible
                        try {
                            // A server error body that does not match ErrorResponse falls through
                            // to a generic error that carries the raw body.
                            val error = json.decodeFromString<ErrorResponse>(responseBody)
                            return CheckResponse(null, error)
                        } catch (e: Exception) {
                            // Create a general error response since specific details are unavailable
                            return CheckResponse(null,
                                ErrorResponse(
                                    Error(null, "Check request failed for $responseBody with response code $responseCode", "Server error", null,  null), null)
                            )
                        }

                    }
                    else {
                        // Response contains no error message
                        Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")
                        return CheckResponse(null,
                            ErrorResponse(
                                Error(null, "Check request failed with response code $responseCode", "Server error", null,  null), null)
                        )
                    }
                }

                // Response not null?
                if (responseBody != null) {
                    try {
                        // A 2xx response that does not parse as SuccessResponse is reported as an
                        // error, not as "no update".
                        val success = json.decodeFromString<SuccessResponse>(responseBody)
                        return CheckResponse(success, null)
                    } catch (e: Exception) {
                        Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response could not be parsed.")
                        Logger.error("App ID - ${checkRequest.app_id}: Response Body: $responseBody")
                        return CheckResponse(null,
                            ErrorResponse(
                                Error(null, "Check request failed for $responseBody with response code $responseCode", "Server error", null,  null), null)
                        )
                    }
                }
                else {
                    // Successful response with an empty body
                    Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response was empty.")
                    // Every path returns a non-null CheckResponse. Exactly one of its two fields
                    // is set.
                    return CheckResponse(null,
                        ErrorResponse(
                            Error(null, "Check request failed with server code $responseCode. Empty body.", "Server error", null, null),
                            null)
                    )

                }

            }
        }
        catch (exception: Exception) {
            // Exception with request or building object
            return CheckResponse(null,
                ErrorResponse(Error(null, exception.toString(), "Exception", null,  null), null)
            )
        }
    }

    /**
     * Downloads an update using the legacy download URL structure.
     * @param context app context
     * @param appId app ID
     * @param snapshotID snapshot ID of available update
     * @return download response
     */
    @Deprecated(
        message = "Newer download method uses URL provided by the API.",
        level = DeprecationLevel.WARNING,
        replaceWith = ReplaceWith("downloadUpdate(context, appId, snapshotID, downloadURL)")
    )
    fun downloadUpdate(context: Context, appId: String, snapshotID: String): DownloadResponse {
        // Builds the legacy URL from customUrl or API_PROD and delegates to the four-argument
        // overload.
        return downloadUpdate(context, appId, snapshotID, getEndpointDownload(appId, snapshotID))
    }

    /**
     * Attempts to download update
     * @param context app context
     * @param appId id for the app
     * @param snapshotId id for the snapshot
     * @param downloadURL full URL for downloading the snapshot zip
     * @return download response
     */
    fun downloadUpdate(context: Context, appId: String, snapshotId: String, downloadURL: String): DownloadResponse {
        val appDir = File(LiveUpdateManager.getLiveUpdatesDirectory(context), appId)
        val request = Request.Builder().url(downloadURL).build()
        try {
            // This runs before any request is sent, so a snapshotId such as "../../x" never
            // triggers a download or a write outside appDir.
            if (!isWithin(appDir, "$snapshotId.zip")) {
                Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Invalid snapshot file location.")
                return DownloadResponse(ErrorResponse(Error(null, "Invalid snapshot file location for snapshot $snapshotId", "Exception", null,  null), null), null)
            }
            // Exceptions other than IOException raised inside, such as a SerializationException,
            // reach the outer catch and come back as an "Exception" error.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        val fileData = response.body?.byteStream()
                        if (fileData != null) {
                            val file = File(appDir, "$snapshotId.zip")
                            // FileOutputStream truncates any existing zip. It throws
                            // FileNotFoundException, which is an IOException, if appDir does not
                            // exist.
                            // copyTo streams in 8 KB chunks, so the whole snapshot is never held
                            // in memory.
                            FileOutputStream(file).use { outputStream -> fileData.copyTo(outputStream) }
                            fileData.close()
                            Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: Snapshot zip downloaded.")
                        }
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving download failed.")
                        Logger.error(e.stackTraceToString())
                        return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null,  null), null), null)
                    }

                    return DownloadResponse(null, File(appDir, "$snapshotId.zip"))
                } else {
                    val responseCode = response.code // HTTP status code
                    // An empty string body is treated the same as a missing one.
                    val responseBody: String? = response.body?.string() // Response body as null-able String
                    response.close()

                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download update request failed with response code $responseCode.")
                    // Response contains no error message
                    if (responseBody.isNullOrEmpty()) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")
                        return DownloadResponse(
                            ErrorResponse(
                                Error(null, "Download response not successful but no error body provided. Response code $responseCode", "Server Error", null,  null),
                                null
                            ),
                            null
                        )
                    }
                    // Response contains "error" message
                    else {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                        // Attempt to decode an [ErrorResponse] from the body, if possible
                        return try {
                            val errorResponse = json.decodeFromString<ErrorResponse>(responseBody)
                            DownloadResponse(errorResponse, null)
                        } catch (e: Exception) {
                            // Create a general error response since specific details are unavailable
                            DownloadResponse(
                                ErrorResponse(
                                    Error(null, "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody", "Server error", null,  null), null
                                ),
                                null
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exception with request or building object
            return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null,  null), null), null)
        }
    }

    /**
     * Retrieves the snapshot manifest from the provided download URL.
     * @param appId app ID
     * @param snapshotId snapshot ID
     * @param downloadURL location of the manifest file
     * @return manifest response or error
     */
    fun getManifest(appId: String, snapshotId: String, downloadURL: String): ManifestResponse {
        val request = Request.Builder().url(downloadURL).build()
        return try {
            // On success this returns the ManifestResponse from the else branch. Errors use
            // explicit non-local returns out of the `use` lambda.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val responseCode = response.code // HTTP status code
                    val responseBody: String? = response.body?.string() // Response body as null-able String
                    response.close()

                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Manifest download request failed with response code $responseCode.")
                    // Response contains no error message
                    if (responseBody.isNullOrEmpty()) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")
                        return ManifestResponse(
                            ErrorResponse(
                                Error(null, "Manifest response not successful but no error body provided. Response code $responseCode", "Server Error", null,  null),
                                null
                            ),
                            null, null, null, null
                        )
                    }
                    // Response contains "error" message
                    else {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                        // Attempt to decode an [ErrorResponse] from the body, if possible
                        return try {
                            val errorResponse = json.decodeFromString<ErrorResponse>(responseBody)
                            ManifestResponse(errorResponse, null, null, null, null)
                        } catch (e: Exception) {
                            // Create a general error response since specific details are unavailable
                            ManifestResponse(
                                ErrorResponse(
                                    Error(null, "Manifest download request failed for app $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody", "Server error", null,  null), null
                                ),
                                null, null, null, null
                            )
                        }
                    }
                }
                else {
                    try {
                        // A success body that does not decode as Manifest throws
                        // SerializationException. That is not an IOException, so the outer catch
                        // handles it.
                        val responseBody: String? = response.body?.string() // Response body as null-able String
                        response.close()

                        // A 2xx response with an empty body yields a ManifestResponse whose fields
                        // are all null, meaning neither an error nor a payload.
                        if (!responseBody.isNullOrEmpty()) {
                            val files = json.decodeFromString<Manifest>(responseBody)
                            // response.request is the final request after OkHttp follows
                            // redirects. The base URL, file name and query therefore describe
                            // where the manifest was actually served from, not necessarily
                            // downloadURL.
                            val responseQuery = response.request.url.query
                            var responseURL = response.request.url.toUrl().toString()
                            responseURL = responseURL.substringBefore("?")
                            // This strips the query, then the last path segment. For example,
                            // ".../a/b/manifest.json?sig=1" gives the base ".../a/b" and the query
                            // "sig=1".
                            responseURL = responseURL.substringBeforeLast("/")

                            var manifestHref = response.request.url.toUrl().toString()
                            manifestHref = manifestHref.substringBefore("?")
                            // Keeps only the last path segment without its query, e.g.
                            // "manifest.json" from the example above.
                            manifestHref = manifestHref.substringAfterLast("/")
                            ManifestResponse(null, files.decodedPayload, manifestHref, responseURL, responseQuery)
                        }
                        else {
                            ManifestResponse(null, null, null, null, null)
                        }
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving manifest failed.")
                        Logger.error(e.stackTraceToString())
                        return ManifestResponse(ErrorResponse(Error(null, e.toString(), "Exception", null,  null), null), null, null, null, null)
                    }
                }
            }
        } catch (e: Exception) {
            // Exception with request or building object
            ManifestResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null, null, null, null)
        }
    }

    /**
     * Downloads an individual file in a snapshot.
     * @param appId appId
     * @param snapshotId snapshotId
     * @param path file path to be downloaded
     * @param downloadURL URL of the file
     * @param query any query parameters to add to the request
     * @param destination dir for saving downloaded file to
     * @return download response with filepath or error message
     */
    fun downloadFile(appId: String, snapshotId: String, path: String, downloadURL: String, query: String?, destination: File): DownloadResponse {
        // The query is appended after a new "?", so downloadURL is expected to carry no query of
        // its own. A null or empty query adds nothing.
        var requestQuery = ""
        if (!query.isNullOrEmpty()) {
            requestQuery = "?$query"
        }

        // Request.Builder().url() throws IllegalArgumentException for a malformed URL. Because
        // this line sits outside the try, that exception goes to the caller.
        val request = Request.Builder().url("$downloadURL$requestQuery").build()
        Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path download starting.")
        try {
            // A manifest path such as "../../x" is rejected before any request is made or any
            // directory is created.
            if (!isWithin(destination, path)) {
                Logger.error("App ID - $appId, Snapshot ID - $snapshotId: File $path resolves outside the destination directory.")
                return DownloadResponse(ErrorResponse(Error(null, "File path $path resolves outside the destination directory", "Exception", null,  null), null), null)
            }
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        val fileData = response.body?.byteStream()
                        if (fileData != null) {
                            // remove existing file on disk, otherwise make sure its parent directory exists
                            val fileToCheck = File(destination, path)
                            // An existing file is removed before it is rewritten. Otherwise
                            // missing parent directories are created so nested paths like
                            // "a/b/c.js" can be written.
                            if (fileToCheck.exists()) {
                                fileToCheck.delete()
                            } else {
                                val parentDir = File(destination, path).parent
                                if (parentDir != null) {
                                    File(parentDir).mkdirs()
                                }
                            }

                            // If the parent directory could not be created, this throws
                            // FileNotFoundException. That is an IOException, so it is returned as
                            // an "Exception" error.
                            FileOutputStream(File(destination, path)).use { outputStream -> fileData.copyTo(outputStream) }
                            fileData.close()
                            Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path downloaded.")
                        }
                        response.close()
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving file $path failed.")
                        Logger.error(e.stackTraceToString())
                        return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null,  null), null), null)
                    }
                    return DownloadResponse(null, File(destination, path))
                } else {
                    val responseCode = response.code // HTTP status code
                    val responseBody: String? = response.body?.string() // Response body as null-able String
                    response.close()

                    // Response contains no error message
                    if (responseBody.isNullOrEmpty()) {
                        return DownloadResponse(
                            ErrorResponse(
                                Error(null, "Download response not successful but no error body provided.", "Server Error", null,  null),
                                null
                            ),
                            null
                        )
                    }
                    // Response contains "error" message
                    else {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download file $path request failed with response code $responseCode.")
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                        // Attempt to decode an [ErrorResponse] from the body, if possible
                        return try {
                            val errorResponse = json.decodeFromString<ErrorResponse>(responseBody)
                            DownloadResponse(errorResponse, null)
                        } catch (e: Exception) {
                            // Create a general error response since specific details are unavailable
                            DownloadResponse(
                                ErrorResponse(
                                    Error(null, "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody", "Server error", null,  null), null
                                ),
                                null
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exception with request or building object
            return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null,  null), null), null)
        }
    }
}
