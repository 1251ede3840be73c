/*
 * Serializable check request whose snake_case property names serve as the serialized field keys.
 */
package io.ionic.liveupdates.data.model.network.request

import io.ionic.liveupdates.data.model.Device
import kotlinx.serialization.Serializable

@Serializable
data class CheckRequest (
    val device: Device,
    val app_id: String,
    val channel_name: String,
    val is_portals: Boolean
) {
    /**
     * Body properties stay outside the constructor but can be reassigned after construction.
     */
    var plugin_version: String = "6"
    var manifest: Boolean = false
}
