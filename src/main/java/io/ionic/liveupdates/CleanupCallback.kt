/*
 * Declares a one-method callback whose onComplete takes no arguments and returns nothing.
 */
package io.ionic.liveupdates

interface CleanupCallback {
    fun onComplete()
}
