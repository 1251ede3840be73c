/*
 * Signals that a token's signature failed verification, with an optional message and cause.
 */
package io.ionic.liveupdates.urltokenvalidation

class InvalidSignatureException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    constructor(cause: Throwable) : this(null, cause)
}
