package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response model for extraction API
 */
@Serializable
data class ExtractionResponse(
    @SerialName("InfoCode")
    val infoCode: String?,
    @SerialName("Errors")
    val errors: List<String>?,
    @SerialName("Warnings")
    val warnings: List<String>?,
    @SerialName("Data")
    val data: ExtractionDataResponse?,
    @SerialName("ImageData")
    val imageData: ExtractionImageDataResponse?
)
