package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Validation request model.
 */
@Serializable
data class ValidationDataFieldsRequest(
    @SerialName("Images")
    val images: List<String>,
    @SerialName("BlurValues")
    val blurValues: List<Double>
)
