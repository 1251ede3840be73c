package io.ionic.liveupdates

import android.content.Context
import android.util.Base64
import io.ionic.liveupdates.data.DataManager
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Channel
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.CheckCallback
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.DownloadCallback
import io.ionic.liveupdates.network.ExtractCallback
import io.ionic.liveupdates.network.ProgressCallback
import io.ionic.liveupdates.network.SyncCallback
import io.ionic.liveupdates.urltokenvalidation.CustomUrlPayload
import java.io.File
import java.io.IOException
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.util.io.pem.PemReader

/**
 * The entry point for all Live Updates code. All initialization, configuration, and update
 * functions.
 */
@Suppress("unused")
object LiveUpdateManager {

  // region {Properties}

  internal val instances = mutableMapOf<String, LiveUpdate>()

  private const val LIVE_UPDATES_DIR = "ionic_apps"
  /**
   * Directories whose names start with this prefix are removed by cleanTempDownloads after a
   * differential download.
   */
  internal const val TEMP_PREFIX = "tmp_"

  // endregion

  // region {public var}

  // region {Public Properties}

  /**
   * The maximum number of unused snapshots kept for each app when cleaning versions.
   */
  var maxVersions: Int = 3

  /**
   * The local location of the public key used for Enhanced Security Live Updates.
   */
  var secureLiveUpdatePEM: String = "ionic_cloud_public.pem"

  /**
   * The manifest kept at the root of each snapshot. verifyHashes leaves it out of the hash
   * comparison.
   */
  internal const val SECURE_LIVE_UPDATES_MANIFEST = "live-update-manifest.json"

  // endregion

  // endregion

  // region {private var}

  private val liveUpdateScope = CoroutineScope(Dispatchers.Default)

  internal val liveUpdateIOScope = CoroutineScope(Dispatchers.IO)

  internal val mainScope = CoroutineScope(Dispatchers.Main)

  /**
   * Keyed by app id. An entry is present while a sync for that app is registered.
   */
  internal val syncJobs = ConcurrentHashMap<String, Job>()

  /**
   * A single permit serializes the check-and-register step of sequential syncs.
   */
  internal val syncSemaphore = Semaphore(1)

  // endregion

  // region {Public Functions}

  @JvmStatic
  fun loggingEnabled(enabled: Boolean) {
    Logger.loggingEnabled = enabled
  }

  /**
   * Initialize the LiveUpdateManager. This creates the needed directories on the local storage device
   * and initializes the local data store.
   *
   * @param context The base [Context] for the current application.
   */
  @JvmStatic
  fun initialize(context: Context) {
    setupMainDirectory(context)

    DataManager.initialize(context)

  }

  /**
   * This method can be used to override default update url in order to perform testing.
   * This is only allowed if the package name of the calling application is included in the
   * [CustomUrlPayload] contained in the token provided.
   *
   * @param context The base [Context] for the current application.
   * @param token The token provided by Ionic to enable Custom Urls
   */
  @JvmStatic
  fun setCustomUrl(context: Context, token: String) {
    val payload = CustomUrlPayload.fromToken(token)

    // The token's package list must include this app's package name. Otherwise Client.customUrl is
    // left unchanged and the call throws.
    if (payload.getPackageNames().contains(context.applicationContext.packageName)) {
      Client.customUrl = payload.url
    } else {
      throw IllegalArgumentException("This application is not eligible for a custom url.")
    }
  }

  /**
   * This method completely resets of all the data for the Live Updates library and all applications
   * setup
   *
   * Only do this if all your attached applications can function without the local data or you have
   * setup a proper environment to clear all applications prior to calling this method.
   *
   * @param context The base [Context] for the current application.
   * @param retainCache Should the downloaded bundles and manifest data be kept
   */
  @JvmStatic
  @JvmOverloads
  fun reset(context: Context, retainCache: Boolean = false) {
    // Running syncs are cancelled before the directories are wiped. cancel() only requests
    // cancellation and does not wait for the jobs to stop.
    cancelSync()
    setupMainDirectory(context, !retainCache)

    for (localApp in instances) {
      // Wiping the main directory also removed every app directory, so each registered app's
      // directory is recreated.
      setupAppDirectory(context, localApp.key)
      localApp.value.appState = AppState.UNCHECKED
    }

    DataManager.reset(context, retainCache)
    // App records are saved again after the data store reset, so each registered channel exists
    // for a later applyUpdate.
    for (instance in instances) {
      storeAppData(context, instance.value)
    }
    Logger.debug("Live Updates data has been reset!")
  }

  /**
   * SetUp the instance used for Live Updates. Adds it to the local store and the [Map] of
   * LiveUpdate instances.
   *
   * @param context The base [Context] for the current application.
   * @param liveUpdate The configured [LiveUpdate] instance to be used by Live Updates functions.
   */
  @JvmStatic
  fun addLiveUpdateInstance(context: Context, liveUpdate: LiveUpdate) {
    // A registered instance with the same appId is replaced.
    instances[liveUpdate.appId] = liveUpdate
    storeAppData(context, liveUpdate)
    setupAppDirectory(context, liveUpdate.appId)
  }

  /**
   * Return the last sync time stored for the given app id.
   *
   * @param context The base [Context] for the current application.
   * @param appId The unique id for an Ionic environment.
   * @return The last sync time as stored in the local data store.
   */
  @JvmStatic
  fun getLastSync(context: Context, appId: String) = DataManager.getLastSync(context, appId)

  /**
   * Find the last sync time of all registered applications and return the oldest one.
   *
   * @param context The base [Context] for the current application.
   * @return The oldest last sync time of the registered apps, or -1 if none of them has one.
   */
  @JvmStatic
  fun getLastSync(context: Context) : Long {
    var oldestSync = Long.MAX_VALUE

    for (instance in instances) {
      val appSyncTime = DataManager.getApp(context, instance.value.appId)?.lastSync
      if (appSyncTime != null) {
        if (appSyncTime < oldestSync)
          oldestSync = appSyncTime
      }
    }

    // Long.MAX_VALUE is only a sentinel for "no value seen". It becomes -1 when there are no
    // instances or none has a stored lastSync.
    return if (oldestSync == Long.MAX_VALUE) -1 else oldestSync
  }

  /**
   * Starts a request to check for updates on the servers, download the bundle and manifest data,
   * verify the update if "Secure Live Updates" is enabled, prepare the update to be used by the
   * application, and then apply the update locally and update the settings for the app.
   *
   * All this is done in an asynchronous coroutine.
   *
   * @param context The base [Context] for the current application.
   * @param callback A [SyncCallback] implementation to be called when the sync has completed.
   */
  @JvmStatic
  fun sync(context: Context, callback: SyncCallback? = null) {
    sync(context, arrayOf(), callback = callback)
  }

  /**
   * Starts a request to check for updates on the servers, download the bundle and manifest data,
   * verify the update if "Secure Live Updates" is enabled, prepare the update to be used by the
   * application, and then apply the update locally and update the settings for the app.
   *
   * All this is done in an asynchronous coroutine.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment.
   * @param callback A [SyncCallback] implementation to be called when the sync has completed.
   */
  @JvmStatic
  @JvmOverloads
  fun sync(context: Context, appId: String, callback: SyncCallback? = null) {
    sync(context, arrayOf(appId), callback = callback)
  }

  /**
   * Starts a request to check for updates on the servers, download the bundle and manifest data,
   * verify the update if "Secure Live Updates" is enabled, prepare the update to be used by the
   * application, and then apply the update locally and update the settings for the app.
   *
   * All this is done in an asynchronous coroutine.
   *
   * @param context The base [Context] for the current application.
   * @param appIds The app id's for an Ionic managed environment. If left empty, this sync operation
   *   will run against all registered apps. Default is an empty [Array].
   * @param async If true, each [LiveUpdate] instance provided will be executed asynchronously, if false
   * it will execute them synchronously. Default is true.
   * @param callback A [SyncCallback] implementation to be called when the sync has completed.
   */
  @JvmStatic
  @JvmOverloads
  fun sync(context: Context, appIds: Array<String> = arrayOf(), async: Boolean = true, callback: SyncCallback? = null) {
    // An empty array means every registered app. Unknown ids are reported through the callback and
    // dropped.
    val syncApps = if (appIds.isEmpty())
      instances
    else
      appArrayToInstances(appIds, callback)

    // onSyncComplete is called right away on the caller's thread, and no onAppComplete is sent.
    if (syncApps.isEmpty()) {
      Logger.error("Sync did not complete because there were no apps to be synced. Either there are no registered apps or the provided appIds were not registered.")
      callback?.onSyncComplete()
      return
    }

    // run in a background thread to ensure we are not blocking the UI thread
    liveUpdateScope.launch {
      // run the individual instances in batch (async) or sync both on background thread
      if (async) {
        // The jobs are launched in liveUpdateIOScope, not as children of this coroutine. joinAll
        // below is what makes onSyncComplete wait for them. Apps skipped here map to null and are
        // dropped.
        val liveUpdateJobs = withContext(liveUpdateScope.coroutineContext) {
          syncApps.mapNotNull { instance ->
            // The permit makes the check and the register below one step, as in the sequential
            // loop, so two syncs started together can't both register the same app.
            syncSemaphore.acquire()
            val appJob = syncJobs[instance.key]

            // An entry can remain for a job that has already finished. Only an active job blocks a
            // new sync for the same app.
            if (appJob != null && appJob.isActive) {
              Logger.debug("Skipped adding sync task for ${instance.key}, one in progress!")
              syncSemaphore.release()
              mainScope.launch {
                callback?.onAppComplete(FailResult(instance.value, FailStep.CHECK, "A sync is already in progress for this app."))
              }
              null
            } else {
              val task = liveUpdateIOScope.launch { syncApp(context, instance.key, callback) }
              syncJobs[instance.key] = task
              syncSemaphore.release()
              // The two-argument remove drops the entry only while it still maps to this task. A
              // newer job registered for the same app id is never removed when an older one
              // completes.
              task.invokeOnCompletion { syncJobs.remove(instance.key, task) }
              task
            }
          }
        }
        liveUpdateJobs.joinAll()
      } else {
        for (instance in syncApps) {
          // ensure only one update is in progress at a time per appId
          syncSemaphore.acquire()
          val appJob = syncJobs[instance.key]

          if (appJob != null && appJob.isActive) {
            Logger.debug("Skipped adding sync task for ${instance.key}, one in progress!")
            syncSemaphore.release()

            // notify callbacks update complete on main thread
            mainScope.launch {
              callback?.onAppComplete(FailResult(instance.value, FailStep.CHECK, "A sync is already in progress for this app."))
            }
          } else {
            var syncTask: Job? = null
            try {
              withContext(liveUpdateIOScope.coroutineContext) {
                // register the task so it can be canceled, then wait for it to finish
                val task = launch { syncApp(context, instance.key, callback) }
                syncJobs[instance.key] = task
                syncTask = task
                // The permit is released right after registering the job, before joining it. Other
                // sequential syncs can then check and register their apps while this one runs.
                syncSemaphore.release()
                task.join()
                // join() returns normally when the child is cancelled. Rethrowing here sends that
                // case to the catch below, which marks the app CANCELED and reports it.
                if (task.isCancelled) {
                  throw CancellationException("Sync task canceled.")
                }
              }
            } catch (exception: CancellationException) {
              Logger.debug("Update task canceled for ${instance.key}")
              instances[instance.key]?.appState = AppState.CANCELED
              mainScope.launch {
                callback?.onAppComplete(FailResult(instance.value, FailStep.CHECK, "Sync was canceled."))
              }
            }
            // The permit is taken again so that removing the entry cannot interleave with another
            // loop's check-and-register for the same app. Only this loop's own entry is removed, not
            // a newer job registered for the app since.
            syncSemaphore.acquire()
            syncTask?.let { syncJobs.remove(instance.key, it) }
            syncSemaphore.release()
          }
        }
      }

      // sync complete, notify callbacks on main thread
      mainScope.launch { callback?.onSyncComplete() }

    }
  }

  /**
   * Runs the app update process for the local app instance and returns the result to the optional
   * [SyncCallback] parameter. If the coroutine is no longer active between steps, the method
   * stops.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment.
   * @param callback A [SyncCallback] implementation to be called when the app update has completed.
   */
  internal suspend fun syncApp(context: Context, appId: String, callback: SyncCallback? = null) {
    // An unregistered app returns without any callback.
    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return
    }

    // run the check request against the registered live update env passing the channel
    val checkResponse = checkForUpdates(context, liveUpdateInstance)
    if (checkResponse == null) {
      mainScope.launch {
        callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.CHECK, "Unable to check for updates."))
      }
      return
    }

    // if the check had an error return to sync call
    if (checkResponse.error != null) {
      mainScope.launch {
        callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.CHECK, checkResponse.error.toString()))
      }
      return
    }

    // make sure this coroutine scope hasn't been canceled
    coroutineContext.ensureActive()

    // This is a nullable chain, so a missing success or data block counts as no update available.
    if (checkResponse.success?.data?.available == true) {
      // update is available, retrieve important data
      val snapshotId = checkResponse.success.data.snapshot
      val buildId = checkResponse.success.data.build

      // Both the snapshot id and the build id are needed to record the applied update.
      if (snapshotId == null || buildId == null) {
        mainScope.launch {
          callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.CHECK, "Update data is missing the snapshot or build."))
        }
        return
      }

      var updateSource = Source.DOWNLOAD
      Logger.debug("Update available for app $appId. Checking cache for $snapshotId...")
      val appSnapshots = getSnapshots(context)
      val matchingSnapshots = appSnapshots.filter { it.id == snapshotId }
      // A cached snapshot is reused only when both its stored record and its directory on disk
      // exist.
      if (matchingSnapshots.isNotEmpty() && getSnapshotDirectory(context, appId, snapshotId).exists()) {
        updateSource = Source.CACHE
        Logger.debug("Cache for app $appId contains snapshot $snapshotId, reapplying...")
      } else {
        Logger.debug("Snapshot not present in cache for $appId. Downloading snapshot $snapshotId...")
        val url = checkResponse.success.data.url

        // The url is needed only when downloading. A cached snapshot can be reapplied without one.
        if (url.isNullOrEmpty()) {
          mainScope.launch {
            callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Update data is missing the download url."))
          }
          return
        }

        if (liveUpdateInstance.updateStrategy == Strategy.DIFFERENTIAL) {
          // finish the differential update process
          val downloadFailResult = downloadDifferentials(context, liveUpdateInstance, snapshotId, url, callback as? ProgressCallback)

          if (downloadFailResult != null) {
            // notify callback on main thread
            mainScope.launch { callback?.onAppComplete(downloadFailResult) }
            return
          }

          // Temp directories are cleared only after the differential download succeeds.
          cleanTempDownloads(context, appId)

          // make sure this coroutine scope hasn't been canceled
          coroutineContext.ensureActive()

          if (liveUpdateInstance.usesSecureLiveUpdates) {
            // Differential files are assembled in the snapshot directory, so that is the directory
            // verified.
            val verified = verifyManifest(context, liveUpdateInstance, getSnapshotDirectory(context, appId, snapshotId))

            if (!verified) {
              mainScope.launch {
                callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Verification of the update failed."))
              }
              return
            }
          }
        } else {
          // download and prepare bundle for update
          val zipFile = download(context, liveUpdateInstance, snapshotId, url)
          if (zipFile == null) {
            mainScope.launch {
              callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Unable to download the update."))
            }
            return
          }

          // make sure this coroutine scope hasn't been canceled
          coroutineContext.ensureActive()

          // attempt to setup zip
          val prepared = prepareSnapshot(liveUpdateInstance, zipFile)
          if (prepared == null) {
            mainScope.launch {
              callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Unable to unpack the update."))
            }
            return
          }

          if (liveUpdateInstance.usesSecureLiveUpdates) {
            // A full download is verified in the directory returned by unzip.
            val verified = verifyManifest(context, liveUpdateInstance, prepared)

            if (!verified) {
              mainScope.launch {
                callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Verification of the update failed."))
              }
              return
            }
          }

          // The zip is deleted only after unpacking and verification succeed. Every failure path
          // returns before this line.
          zipFile.delete()
        }
      }

      // update the local apps with new data
      val updateSuccessful = applyUpdate(context, liveUpdateInstance, snapshotId, buildId)

      if (!updateSuccessful) {
        mainScope.launch {
          callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "Unable to apply the update."))
        }
        return
      }

      // lastSync moves forward only after the update has been applied. A failed sync keeps the
      // previous value.
      DataManager.updateLastSync(context, appId)
      val appDir = getLatestAppDirectory(context, appId)
      if (appDir != null)
        Logger.debug("App $appId path updated to: ${appDir.path}")

      val currentSnapshot = DataManager.getSnapshot(context, snapshotId)

      mainScope.launch { callback?.onAppComplete(SyncResult(liveUpdateInstance, currentSnapshot, updateSource, true)) }
    } else {

      // No update is needed, update last sync
      DataManager.updateLastSync(context, appId)
      // When no update is available, the state is CHECKED and any earlier availableUpdate is
      // cleared.
      liveUpdateInstance.appState = AppState.CHECKED
      liveUpdateInstance.availableUpdate = null

      Logger.debug("No update available for app $appId.")

      val app = DataManager.getApp(context, appId)
      if (app != null) {
        val currentSnapshot = app.getCurrentSnapshot(liveUpdateInstance.channelName)
        if (currentSnapshot != null) {
          val snapshot = DataManager.getSnapshot(context, currentSnapshot)

          if (snapshot != null) {
            mainScope.launch { callback?.onAppComplete(SyncResult(liveUpdateInstance, snapshot, Source.CACHE, false)) }
          } else {
            mainScope.launch { callback?.onAppComplete(FailResult(liveUpdateInstance, FailStep.UPDATE, "No update available, but problem retrieving last update details.")) }
          }
        } else {
          mainScope.launch { callback?.onAppComplete(SyncResult(liveUpdateInstance, null, Source.CACHE, false)) }
        }
      } else {
        mainScope.launch { callback?.onAppComplete(SyncResult(liveUpdateInstance, null, Source.CACHE, false)) }
      }
    }
  }

  /**
   * Cancels the sync job for the given app id, if one is registered.
   */
  @JvmStatic
  fun cancelSync(appId: String) {
    // This only requests cancellation. The entry is removed when the job completes.
    val job = syncJobs[appId]
    job?.cancel()
  }

  /**
   * Cancels all registered sync jobs.
   */
  @JvmStatic
  fun cancelSync() {
    // ConcurrentHashMap iteration does not throw while completion handlers remove entries.
    for (syncJob in syncJobs) {
      syncJob.value.cancel()
      Logger.debug("Canceling job ${syncJob.key}")
    }
  }

  /**
   * Cleans up old snapshots that have a binary version different from the version found by performing
   * a lookup against the package manager.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment. If the app id does not match an app in
   * the stored data, it will not attempt the cleanup, so it must match.
   */
  @JvmStatic
  fun cleanStaleVersions(context: Context, appId: String) {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val binaryVersion = packageInfo.versionName ?: ""

    val app = DataManager.getApp(context, appId)
    if (app != null) {
      val snapshotsInUse = ArrayList<String>()

      for (channel in app.channels) {
        snapshotsInUse.add(channel.currentSnapshot)

        val snapshotObj = DataManager.getSnapshot(context, channel.currentSnapshot)
        // The channel is detached from a snapshot built for another binary version. That snapshot
        // was already collected as in use, so it is not deleted in this pass. A later pass deletes
        // it once nothing references it.
        if (snapshotObj != null && snapshotObj.binaryVersion != binaryVersion) {
          Logger.debug("Update ${channel.currentSnapshot} for app ${app.id} was built for a different binary version (v${snapshotObj.binaryVersion}) caching...")
          channel.currentSnapshot = ""
        }
      }

      // remove all stale snapshots
      val snapshotsToRemove = ArrayList<String>()

      val appSnapshots = app.snapshots.toMutableList()
      appSnapshots.removeAll(snapshotsInUse)

      for (snapshot in appSnapshots) {
        val snapshotObj = DataManager.getSnapshot(context, snapshot)
        if (snapshotObj != null && snapshotObj.binaryVersion != binaryVersion) {
          Logger.debug("Update $snapshot for app ${app.id} was built for a different binary version (v${snapshotObj.binaryVersion}) and no longer used, removing from device")
          snapshotsToRemove.add(snapshot)
          removeSnapshot(context, app.id, snapshot)
        }
      }

      // Only the removed ids are dropped from the stored list before saving. Snapshots built for
      // the current binary version stay.
      app.snapshots.removeAll(snapshotsToRemove)

      DataManager.saveApp(context, app)
    }
  }

  /**
   * Clean up files and directories not needed by the system.
   *
   * @param context The base [Context] for the current application.
   */
  @JvmStatic
  fun cleanVersions(context: Context) {
    for (app in instances) {
      cleanVersions(context, app.key)
    }
  }

  /**
   * Remove stale snapshots and the unused snapshots beyond [maxVersions] for the given app.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment.
   */
  @JvmStatic
  fun cleanVersions(context: Context, appId: String) {
    // Stale snapshots are handled first. Snapshots detached by that pass then count as unused here
    // and fall under the maxVersions limit.
    cleanStaleVersions(context, appId)
    val app = DataManager.getApp(context, appId)
    if (app != null) {
      val snapshotsInUse = ArrayList<String>()
      val snapshotsToRemove = ArrayList<String>()

      for (channel in app.channels) {
        snapshotsInUse.add(channel.currentSnapshot)
      }

      val remainingSnapshots = app.snapshots.toMutableList()

      remainingSnapshots.removeAll(snapshotsInUse)

      if (remainingSnapshots.size > 1) {
        // Sorting newest lastUsed first means the slice below keeps the most recently used
        // snapshots. A snapshot with no stored record has a null key, and nulls sort last in
        // descending order, so those are removed first.
        remainingSnapshots.sortByDescending { DataManager.getSnapshot(context, it)?.lastUsed }
      }

      // there should be maxVersions or less... fetch all excess snapshots
      val snapshotCleanupList = remainingSnapshots.slice(maxVersions until max(remainingSnapshots.size, maxVersions))

      for (snapshot in snapshotCleanupList) {
        Logger.debug("Cleanup - Removing excess app $appId snapshot $snapshot")
        snapshotsToRemove.add(snapshot)
        removeSnapshot(context, appId, snapshot)
      }

      app.snapshots.removeAll(snapshotsToRemove)

      DataManager.saveApp(context, app)
    }
  }

  // region {Deprecated Public Functions}

  /**
   * Check the server to see if an update is available for the currently configured environment.
   *
   * @param context The base [Context] for the current application.
   * @return A [CheckResponse] object containing the response data.
   * @see CheckResponse
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun checkForUpdate(context: Context, appId: String) : CheckResponse? {
    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return null
    }

    return checkForUpdates(context, liveUpdateInstance)
  }

  /**
   * Check the server to see if an update is available for the currently configured environment.
   *
   * @param context The base [Context] for the current application.
   * @param callback A [CheckCallback] receiving the [CheckResponse] data.
   * @see CheckResponse
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun checkForUpdate(context: Context, appId: String, callback: CheckCallback) {
    val liveUpdateInstance = instances[appId]

    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      callback.onComplete(null)
      return
    }

    liveUpdateIOScope.launch {
      val response = checkForUpdates(context, liveUpdateInstance)
      callback.onComplete(response)
    }
  }

  /**
   * Download the update for the given snapshot.
   *
   * @param context The base [Context] for the current application.
   * @return A [DownloadResponse] object containing the response data.
   * @see DownloadResponse
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun downloadUpdate(context: Context, appId: String, snapshotId: String) : DownloadResponse? {

    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return null
    }

    // just do a download against the configured base url
    return Client.downloadUpdate(context, appId, snapshotId)
  }

  /**
   * Download the update for the given snapshot.
   *
   * @param context The base [Context] for the current application.
   * @param callback A [DownloadCallback] receiving the [DownloadResponse] data.
   * @see DownloadResponse
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun downloadUpdate(
    context: Context,
    appId: String,
    snapshotId: String,
    callback: DownloadCallback
  ) {
    val liveUpdateInstance = instances[appId]

    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      callback.onComplete(null)
      return
    }

    liveUpdateIOScope.launch {
      val response = Client.downloadUpdate(context, appId, snapshotId)
      callback.onComplete(response)
    }
  }

  /**
   * Unzips the files provided in the [zipFile] parameter.
   *
   * @param zipFile the zip [File] you wish to unzip.
   * @return The directory where the files were unzipped if the function succeeded, null otherwise.
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun extractUpdate(appId: String, zipFile: File) : File? {
    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return null
    }

    return prepareSnapshot(liveUpdateInstance, zipFile)
  }

  /**
   * Unzips the files provided in the [zipFile] parameter.
   *
   * @param zipFile the zip [File] you wish to unzip.
   * @param callback An [ExtractCallback] receiving the directory where the files were unzipped, or null.
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun extractUpdate(appId: String, zipFile: File, callback: ExtractCallback) {
    val liveUpdateInstance = instances[appId]

    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      callback.onComplete(null)
      return
    }

    liveUpdateIOScope.launch {
      val file = prepareSnapshot(liveUpdateInstance, zipFile)
      callback.onComplete(file)
    }
  }

  /**
   * Load the manifest file for the provided Live update instance and use it to reverify the data of the downloaded
   * files in the [updatePath] parameter. If verification passes, returns true.
   *
   * @param context The base [Context] for the current application.
   * @return Whether the [updatePath] parameter contains files that have matching SHA256 checksums to the manifest file.
   * @see Manifest
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun verifyUpdate(context: Context, appId: String, updatePath: File) : Boolean{
    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return false
    }

    if (liveUpdateInstance.usesSecureLiveUpdates) {
      return verifyManifest(context, liveUpdateInstance, updatePath)
    }

    Logger.info("App ID $appId is not configured to use Secure Live Updates.")
    return true
  }

  /**
   * Apply the Live Update to the local application, and persist the information to the local [App]
   * object data.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment.
   * @param snapshotId The id of the snapshot to apply.
   * @param buildId The id of the build the snapshot belongs to.
   */
  @Deprecated("No longer supported", replaceWith = ReplaceWith("sync"), level = DeprecationLevel.WARNING)
  @JvmStatic
  fun applyUpdate(context: Context, appId: String, snapshotId:String, buildId: String) {
    val liveUpdateInstance = instances[appId]
    if (liveUpdateInstance == null) {
      Logger.error("App ID $appId not setup for live updates!")
      return
    }

    applyUpdate(context, liveUpdateInstance, snapshotId, buildId)
  }

  // endregion

  // endregion

  // region {Class Functions}

  // region {Getters}

  @JvmStatic
  fun getApps(): MutableMap<String, LiveUpdate> {
    // This returns the live registration map itself, so changes to it change which apps are
    // synced.
    return instances
  }

  /**
   * Return the directory where the current version of a provided App ID is stored.
   *
   * @param context The base [Context] for the current application.
   * @param appId The app id for an Ionic managed environment.
   * @return a [File] representing the directory for the current app version if the app is found,
   * null if not.
   */
  @JvmStatic
  fun getLatestAppDirectory(context: Context, appId: String) : File? {
    val instance = instances[appId]

    if (instance != null) {
      val app = DataManager.getApp(context, appId)
      if (app != null) {
        val channel = app.getChannel(instance.channelName)
        // A channel with no current snapshot has no directory to return.
        if (channel != null && channel.currentSnapshot.isNotEmpty()) {
          return getSnapshotDirectory(context, appId, channel.currentSnapshot)
        }
      }
    }

    return null
  }

  // endregion

  // region {Helpers}

  /**
   * Return the list of stored snapshots.
   *
   * @param context The base [Context] for the current application.
   * @return a [List] of [Snapshot] objects stored locally.
   */
  internal fun getSnapshots(context: Context) : List<Snapshot> {
    return DataManager.getSnapshots(context)
  }

  internal fun getLiveUpdatesDirectory(context: Context): File {
    return File(context.filesDir, LIVE_UPDATES_DIR)
  }

  private fun getSnapshotDirectory(context: Context, appId: String, snapshotId: String) : File {
    // This is the same path that setupSnapshotDirectory creates:
    // filesDir/ionic_apps/appId/snapshotId.
    return File("${context.filesDir.path}${File.separator}$LIVE_UPDATES_DIR${File.separator}$appId${File.separator}$snapshotId")
  }

  private fun appArrayToInstances(appIds: Array<String>, callback: SyncCallback? = null) : Map<String, LiveUpdate> {
    val instanceList = mutableMapOf<String, LiveUpdate>()
    for (appId in appIds) {
      val instance = instances[appId]

      if (instance != null) {
        instanceList[appId] = instance
      } else {
        Logger.error("appId $appId was not found in the registered app list.")
        // No registered instance exists for this id, so a LiveUpdate is built from the id alone to
        // carry the failure. The callback runs on the caller's thread, before the sync is
        // launched.
        callback?.onAppComplete(FailResult(LiveUpdate(appId), failStep = FailStep.CHECK, failMsg = "App was not registered."))
      }
    }

    return instanceList
  }

  private fun checkForUpdates(
    context: Context,
    instance: LiveUpdate
  ): CheckResponse? {
    // availableUpdate is cleared before the request, so a failed check does not leave an earlier
    // value behind.
    instance.appState = AppState.CHECKING
    instance.availableUpdate = null

    val checkRequest = DataManager.getCheckUpdateData(context, instance) ?: return null
    val responseBody = Client.checkForUpdate(checkRequest)

    if (responseBody != null) {
      if (responseBody.error != null) {
        Logger.error(responseBody.error.toString())
        instance.appState = AppState.FAILED
        instance.availableUpdate = null
      } else {
        // Only the available case is recorded here. syncApp sets the state for the no-update case.
        if (responseBody.success?.data?.available == true) {
          instance.appState = AppState.AVAILABLE
          instance.availableUpdate = AvailableUpdateState.AVAILABLE
        }
      }
    }

    return responseBody
  }

  private fun download(
    context: Context,
    instance: LiveUpdate,
    snapshotId: String,
    downloadURL: String,
  ): File? {

    instance.appState = AppState.DOWNLOADING

    val downloadResponse = Client.downloadUpdate(context, instance.appId, snapshotId, downloadURL)

    // An error takes precedence. A response with no error and no file also returns null, which
    // syncApp reports as a download failure.
    return if (downloadResponse.error != null) {
      instance.appState = AppState.FAILED
      Logger.error("Error downloading update for app ${instance.appId} snapshot $snapshotId.")
      null
    } else {
      val file = downloadResponse.file
      if (file != null) {
        Logger.debug("The saved ${file.path} file is ${file.length()} bytes")
        instance.appState = AppState.DOWNLOADED
        instance.availableUpdate = AvailableUpdateState.PENDING
      }

      file
    }
  }

  private suspend fun downloadDifferentials(
    context: Context,
    instance: LiveUpdate,
    snapshotId: String,
    downloadURL: String,
    callback: ProgressCallback?
  ): FailResult? {
    return withContext(Dispatchers.IO) { downloadDifferentials(instance, snapshotId, downloadURL, context, callback) }
  }

  internal suspend fun downloadFiles(
    diffDownloadFiles: Set<PayloadFile>,
    instance: LiveUpdate,
    snapshotId: String,
    downloadedManifest: ManifestResponse,
    appDir: File,
    tempDirPath: String,
    callback: ProgressCallback?
  ): List<DownloadResponse> {
    return withContext(Dispatchers.IO) { downloadDiffFiles(diffDownloadFiles, appDir, tempDirPath, downloadedManifest, instance, snapshotId, callback) }
  }

  /**
   * Copy files that do not need to be downloaded.
   */
  internal suspend fun copyFiles(
    diffCopyFiles: Set<PayloadFile>,
    currentLiveUpdateDir: File,
    appDir: File,
    tempDirPath: String
  ): List<PayloadFile> {
    return withContext(Dispatchers.IO) { copyFilesInScope(diffCopyFiles, currentLiveUpdateDir, appDir, tempDirPath) }
  }

  /**
   * Copy files from the app's assets folder into the snapshot directory.
   */
  internal suspend fun copyFilesFromAssets(
    context: Context,
    diffCopyFiles: Set<PayloadFile>,
    originalAssetsPath: String,
    appDir: File,
    tempDirPath: String
  ): List<PayloadFile> {
    return withContext(Dispatchers.IO) { copyFilesFromAssetsInScope(diffCopyFiles, appDir, tempDirPath, originalAssetsPath, context) }
  }

  /**
   * With reset, the whole tree is deleted, including every downloaded snapshot. mkdir creates a
   * single level, which works because filesDir already exists.
   */
  private fun setupMainDirectory(context: Context, reset: Boolean = false) {
    val liveUpdateDir = getLiveUpdatesDirectory(context)
    if (reset) {
      liveUpdateDir.deleteRecursively()
    }

    if (!liveUpdateDir.exists()) {
      liveUpdateDir.mkdir()
    }
  }

  private fun setupAppDirectory(context: Context, appId: String) {
    val appDir = File(getLiveUpdatesDirectory(context), appId)
    if (!appDir.exists()) {
      appDir.mkdir()
    }
  }

  internal fun setupSnapshotDirectory(context: Context, appId: String, snapshotId: String) : File {
    // The app directory is created first because mkdir does not create missing parents.
    setupAppDirectory(context, appId)
    val snapshotDir = File(File(getLiveUpdatesDirectory(context), appId), snapshotId)
    if (!snapshotDir.exists()) {
      snapshotDir.mkdir()
    }
    return snapshotDir
  }

  private fun prepareSnapshot(instance: LiveUpdate, file: File) : File? {
    instance.appState = AppState.UNPACKING
    try {
      // Only IOException is turned into a null result. Other exceptions from unzip reach the
      // caller.
      val resultDir = ZipUtility.unzip(file)
      instance.appState = AppState.UNPACKED
      return resultDir
    } catch (e: IOException) {
      instance.appState = AppState.FAILED
      Logger.error("Error preparing downloaded update for app ${instance.appId} file ${file.path}.")
      Logger.error("Error unzipping ${file.path}!")
      Logger.error(e.stackTraceToString())
    }

    return null
  }

  /**
   * Verifies the signatures of the manifest provided with the snapshot and that the files
   * on disk inside the snapshot directory match it. If the hashes match, then the snapshot
   * files have not been tampered with.
   *
   * @param updatePath the snapshot directory
   */
  private fun verifyManifest(context: Context, instance: LiveUpdate, updatePath: File): Boolean {
    instance.appState = AppState.VERIFYING

    // The manifest is expected at the root of the snapshot directory.
    val sluManifestPath = updatePath.path + File.separator + SECURE_LIVE_UPDATES_MANIFEST
    val sluManifest = File(sluManifestPath)

    if (!sluManifest.exists()) {
      Logger.error("Secure Live Update manifest file for app ${instance.appId} does not exist.")
      instance.appState = AppState.FAILED
      return false
    }

    val manifest: Manifest

    try {
      // The outer try covers reading and parsing the manifest, and the inner one covers key
      // loading and signature checks. Every exception path ends in FAILED and false.
      val sluManifestJSON = sluManifest.readText(Charsets.UTF_8)
      manifest = Json.decodeFromString(Manifest.serializer(), sluManifestJSON)

      val signatures = manifest.signatures
      if (signatures.isNullOrEmpty()) {
        Logger.error("Secure Live Update manifest file for app ${instance.appId} does not contain signatures.")
        instance.appState = AppState.FAILED
        return false
      }

      try {
        val publicKeyPEMReader = context.assets.open(secureLiveUpdatePEM).bufferedReader()

        val pemParser = PEMParser(PemReader(publicKeyPEMReader))
        val converter = JcaPEMKeyConverter()
        // The PEM asset must hold an RSA SubjectPublicKeyInfo. Any other key type makes the cast
        // throw, which the catch turns into a failed verification.
        val publicKeyInfo = SubjectPublicKeyInfo.getInstance(pemParser.readObject())
        val pubKey = converter.getPublicKey(publicKeyInfo) as RSAPublicKey

        var verified = false
        // String.toByteArray() encodes as UTF-8, so the bytes checked are the payload text exactly
        // as stored in the manifest.
        val payload = manifest.payload.toByteArray()
        // One valid signature is enough. Each one is checked over the protected header, a '.', and
        // the payload, which is the JWS signing-input layout. A new Signature object is created
        // for each try.
        for (signature in signatures) {
          val header = signature.protected.toByteArray()
          val decodedSignature = Base64.decode(signature.signature, Base64.DEFAULT)

          val sig = java.security.Signature.getInstance("SHA256withRSA")
          sig.initVerify(pubKey)
          sig.update(header)
          sig.update('.'.code.toByte())
          sig.update(payload)
          verified = sig.verify(decodedSignature)

          if (verified)
            break
        }

        if (verified) {
          // A valid signature only covers the manifest. The files on disk must still match its
          // hashes before the update is accepted.
          if (verifyHashes(updatePath, manifest)) {
            Logger.info("Verification of Live Update succeeded.")
            instance.appState = AppState.VERIFIED
            return true
          }
        } else {
          Logger.error("Verification of Live Update app update ${instance.appId} failed.")
        }
      } catch (e: Exception) {
        Logger.error("Problem validating Secure Live Updates manifest from app update ${instance.appId}.")
        Logger.error(sluManifest.path)
        Logger.error(e.toString())
      }
    } catch (e: Exception) {
      Logger.error("Problem reading Secure Live Updates manifest from app update ${instance.appId}.")
      Logger.error(sluManifest.path)
      Logger.error(e.toString())
    }

    instance.appState = AppState.FAILED
    return false
  }

  /**
   * Verifies the files on disk match those listed in the manifest (check for the presence
   * of files not listed in the manifest), and that they contain the listed hashes.
   *
   * @return true if the correct files exist and they have the correct hashes.
   */
  private fun verifyHashes(updatePath: File, manifest: Manifest): Boolean {

    var areFileChecksumsValid = true

    try {
      // have the files on disk and what integrity hash they should have
      val payloadFiles = manifest.decodedPayload.mapNotNull {
        val verifyFile = File(updatePath.path + File.separator + it.href)

        if (verifyFile.exists()) {
          val integrity = it.integrity

          verifyFile.source().buffer().use { fileInput ->
            HashingSink.sha256(blackholeSink()).use { hashingSink ->
              fileInput.readAll(hashingSink)
              val base64hash = hashingSink.hash.base64()
              // The check passes when the integrity value contains the file's base64 SHA-256
              // digest, so the value may carry other text around the digest.
              if (!integrity.contains(base64hash)) {
                Logger.error("Secure Live Updates verification error: checksum for file ${verifyFile.path} invalid.")
                areFileChecksumsValid = false
              }
            }
          }

          verifyFile
        } else {
          Logger.error("Secure Live Updates verification error: file ${verifyFile.path} not found.")
          null
        }
      }.toHashSet()

      // files on disk, without directories and the manifest itself
      val diskFiles =
        updatePath.walk().mapNotNull { file ->
          if (file.isFile && file.name != SECURE_LIVE_UPDATES_MANIFEST) file else null
        }.toHashSet()

      // Any file on disk that is not listed in the manifest fails verification. Set difference
      // compares File paths, and both sides are built from updatePath.
      val extras = diskFiles.subtract(payloadFiles)

      for (extra in extras) {
        Logger.error("Secure Live Updates verification error: file ${extra.path} present in Live Update bundle but not in the manifest.")
      }

      return extras.isEmpty() && areFileChecksumsValid

    } catch (e: Exception) {
      Logger.error("Secure Live Updates verification error: manifest for ${updatePath.path} invalid.")
    }

    return false
  }

  private fun applyUpdate(context: Context, instance: LiveUpdate, snapshotId: String, buildId: String) : Boolean {
    instance.appState = AppState.UPDATING

    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    var currentSnapshot = DataManager.getSnapshot(context, snapshotId)
    // An existing snapshot record is reused. Its lastUsed is refreshed and its binaryVersion is
    // set to the current app version, so cleanStaleVersions does not treat a reapplied cached
    // snapshot as stale.
    if (currentSnapshot == null) {
      currentSnapshot = Snapshot(snapshotId, buildId, packageInfo.versionName ?: "", System.currentTimeMillis())
    }
    else {
      currentSnapshot.lastUsed = System.currentTimeMillis()
      currentSnapshot.binaryVersion = packageInfo.versionName ?: ""
    }

    DataManager.addSnapshot(context, currentSnapshot)

    val app = DataManager.getApp(context, instance.appId)
    if (app != null) {
      // The channel must already exist in the stored app. storeAppData adds it at registration and
      // after reset. Without it the update fails and nothing is saved.
      val currentChannel = app.channels.filter { it.id == instance.channelName }

      if (currentChannel.isNotEmpty()) {
        val channel = currentChannel[0]
        channel.currentSnapshot = snapshotId

        // This keeps the app's snapshot list free of duplicate ids when a cached snapshot is
        // reapplied.
        if (!app.snapshots.contains(snapshotId))
        {
          app.snapshots.add(snapshotId)
        }

        DataManager.saveApp(context, app)

        instance.appState = AppState.UPDATED
        instance.availableUpdate = AvailableUpdateState.READY
        return true
      } else {
        instance.appState = AppState.FAILED
        Logger.error("Error retrieving App channel data from local store.")
      }
    } else {
      instance.appState = AppState.FAILED
      Logger.error("Error retrieving App data from local store.")
    }

    return false
  }

  private fun removeSnapshot(context: Context, appId: String, snapshotId: String) {
    DataManager.deleteSnapshot(context, snapshotId)
    val snapshotDir = getSnapshotDirectory(context, appId, snapshotId)

    if (snapshotDir.exists()) {
      snapshotDir.deleteRecursively()
    }
  }

  private fun cleanTempDownloads(context: Context, appId: String) {
    val appDir = File(getLiveUpdatesDirectory(context), appId)

    // listFiles() returns null when the directory is missing or unreadable, in which case nothing
    // is done.
    appDir.listFiles()?.filter { it.isDirectory }?.forEach {
      if (it.name.startsWith(TEMP_PREFIX)) {
        // File.delete() removes a directory only when it is empty.
        it.delete()
      }
    }
  }

  private fun storeAppData(context: Context, liveUpdate: LiveUpdate) {
    // The channel is added to the stored app, or to a new record when none exists yet.
    val app = DataManager.getApp(context, liveUpdate.appId) ?: App(liveUpdate.appId)
    app.addChannel(Channel(liveUpdate.channelName))

    DataManager.saveApp(context, app)
  }

  // endregion

  // endregion

}
