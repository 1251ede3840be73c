/*
 * Thrown when the embedded public key cannot be loaded, or a token lacks three segments.
 */
package io.ionic.liveupdates.urltokenvalidation

class PublicKeyException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    constructor(cause: Throwable) : this(null, cause)
}
