/*
 * Single-method callback that receives an extracted folder, which may be null.
 */
package io.ionic.liveupdates.network

import java.io.File

interface ExtractCallback {
    fun onComplete(result: File?)
}
