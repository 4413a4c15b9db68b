/*
 * Holds one extracted document field as decoded from JSON: whether it was read and validated, a
 * recommended value, and separate MRZ and OCR results.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so plain kotlinx.serialization decoding requires every capitalized
 * key to be present, though each value may be null.
 */
@Serializable
data class ExtractionFieldDataResponse(
    @SerialName("Read") val read: Boolean?,
    @SerialName("Validated") val validated: Boolean?,
    @SerialName("RecommendedValue") val recommendedValue: String?,
    @SerialName("MRZ") val mrz: ExtractionFieldDataMethodResponse?,
    @SerialName("OCR") val ocr: ExtractionFieldDataMethodResponse?,
)
