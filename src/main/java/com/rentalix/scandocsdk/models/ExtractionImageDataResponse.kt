/*
 * Image fields of an extraction response, read by kotlinx.serialization from PascalCase JSON keys;
 * each field is nullable, so callers must check it before use.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExtractionImageDataResponse(
    @SerialName("Documents")
    val documents: List<String>?,
    @SerialName("FaceImage")
    val faceImage: String?,
    @SerialName("Signature")
    val signature: String?
)
