/*
 * Encoding settings: properties holding null are left out of the output.
 */
package com.rentalix.scandocsdk

import kotlinx.serialization.json.Json

internal val JsonEncodeConfig: Json = Json {
    explicitNulls = false
}
