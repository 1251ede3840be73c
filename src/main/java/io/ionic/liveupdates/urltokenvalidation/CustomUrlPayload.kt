/*
 * Builds a typed payload from a signed token: fromToken has validateSignature verify the token and
 * return its JSON claims, then decodes their url and Android package names.
 */
package io.ionic.liveupdates.urltokenvalidation

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class CustomUrlPayload(
    val android: Android,
    val url: String
) {
    @Serializable
    data class Android(
        val packageNames: List<String>
    )

    companion object {
        /**
         * Ignoring unknown keys lets other claims in the token pass decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun fromToken(token: String): CustomUrlPayload {
            return validateSignature(token).let {
                json.decodeFromString<CustomUrlPayload>(it)
            }
        }
    }

    fun getPackageNames(): List<String>  = this.android.packageNames
}
