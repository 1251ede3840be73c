/*
 * Groups a sync outcome: the LiveUpdate, a nullable snapshot, its Source, and a directory-changed
 * flag.
 */
package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

class SyncResult(
    val liveUpdate: LiveUpdate,
    val snapshot: Snapshot?,
    val source: Source,
    val latestAppDirectoryChanged: Boolean
)
