/*
 * Models a decoded response read from capitalized JSON keys.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only InfoCode is required; if the key for any of the other four fields is absent, that field
 * decodes as null.
 */
@Serializable
internal data class ValidationResponse(
    @SerialName("InfoCode") val infoCode: String,
    @SerialName("Validated") val validated: Boolean? = null,
    @SerialName("Side") val side: String? = null,
    @SerialName("Country") val country: String? = null,
    @SerialName("DetectedBlurValue") val detectedBlurValue: Double? = null,
)
