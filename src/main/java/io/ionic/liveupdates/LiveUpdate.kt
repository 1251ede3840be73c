/*
 * Holds one app's fixed live update settings alongside its changing update state and asset path.
 */
package io.ionic.liveupdates

class LiveUpdate @JvmOverloads constructor(
    val appId: String,
    val channelName: String = "production",
    val usesSecureLiveUpdates: Boolean = false,
    val updateStrategy: Strategy = Strategy.DIFFERENTIAL
) {
    /**
     * Public setters are module-internal, so outside callers only read this and appState.
     */
    var availableUpdate: AvailableUpdateState? = null
        internal set
    var appState: AppState = AppState.UNCHECKED
        internal set
    var assetPath: String? = null
}
