/*
 * Serializable manifest holding optional signatures and an encoded payload, which is turned into
 * payload files on first access.
 */
package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
internal data class Manifest(
  val signatures: List<Signature>? = null,
  val payload: String
) {

  // The payload is a base64-encoded JSON list of files
  val decodedPayload: List<PayloadFile> by lazy {

    val base64EncodedData = Base64.decode(payload, Base64.DEFAULT)

    val decodedString = base64EncodedData.toString(Charsets.UTF_8)

    // Malformed Base64 or JSON throws to whoever first reads decodedPayload; only a successful
    // result is cached.
    Json.decodeFromString(ListSerializer(PayloadFile.serializer()), decodedString)
  }
}
