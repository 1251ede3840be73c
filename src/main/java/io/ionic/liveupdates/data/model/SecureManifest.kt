/*
 * Pairs a list of signatures with a Base64 payload, and decodes that payload into a list of
 * PayloadFile entries the first time it is read.
 */
package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class SecureManifest(
    val signatures: List<Signature>,
    val payload: String
) {
    /**
     * The payload is decoded as Base64, then parsed as a JSON array, only on first access. Bad
     * Base64 or bad JSON throws at that access, not at construction.
     */
    val decodedPayload: List<PayloadFile> by lazy {
        val decodedBytes = Base64.decode(payload, Base64.DEFAULT)
        val decodedString = String(decodedBytes)
        Json.decodeFromString(ListSerializer(PayloadFile.serializer()), decodedString)
    }
}
