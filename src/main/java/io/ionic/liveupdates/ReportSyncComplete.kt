/*
 * Tells the callback, if present, that the whole sync run has finished.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.network.SyncCallback

internal fun reportSyncComplete(
    callback: SyncCallback?
) {
    callback?.onSyncComplete()
}
