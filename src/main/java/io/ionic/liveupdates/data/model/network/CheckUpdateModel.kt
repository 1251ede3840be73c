/*
 * Update check payload: saved app data, app version name and device UUID.
 */
package io.ionic.liveupdates.data.model.network

import io.ionic.liveupdates.data.model.AppModel

data class CheckUpdateModel(val app: AppModel) {
    var binary: String = ""
    var device: String = ""
}
