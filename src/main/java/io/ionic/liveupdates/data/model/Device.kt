/*
 * Serializable device record; snapshot and build stay null until assigned after construction.
 */
package io.ionic.liveupdates.data.model

import android.os.Build
import kotlinx.serialization.Serializable

@Serializable
data class Device(
  val binary_version: String,
  val device_id: String,
) {

  val platform = "android"
  /**
   * Android API level as text, read when each instance is created.
   */
  val platform_version = Build.VERSION.SDK_INT.toString()
  var snapshot: String? = null
  var build: String? = null
}
