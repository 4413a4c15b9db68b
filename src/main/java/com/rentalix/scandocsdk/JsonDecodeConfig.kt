/*
 * Decoding settings: unknown JSON keys are skipped instead of raising errors.
 */
package com.rentalix.scandocsdk

import kotlinx.serialization.json.Json

internal val JsonDecodeConfig: Json = Json {
    ignoreUnknownKeys = true
}
