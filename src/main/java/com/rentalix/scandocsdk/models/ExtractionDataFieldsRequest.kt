/*
 * Describes front and back document images, each with a type string and cropped flag, serialized
 * under PascalCase JSON keys.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All six properties are nullable but have no defaults, so each must be passed explicitly, even as
 * null.
 */
@Serializable
data class ExtractionDataFieldsRequest(
    @SerialName("FrontImage")
    val frontImage: String?,

    @SerialName("FrontImageType")
    val frontImageType: String?,

    @SerialName("FrontImageCropped")
    val frontImageCropped: Boolean?,

    @SerialName("BackImage")
    val backImage: String?,

    @SerialName("BackImageType")
    val backImageType: String?,

    @SerialName("BackImageCropped")
    val backImageCropped: Boolean?
)
