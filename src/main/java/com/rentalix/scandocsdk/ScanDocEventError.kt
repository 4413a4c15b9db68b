/*
 * Kinds of failure carried by ScanDocEvent.NetworkError.
 */
package com.rentalix.scandocsdk

enum class ScanDocEventError {
    BadServerResponse,
    UnableToAuthenticate,
    CannotParseResponse,
    BadUrl
}
