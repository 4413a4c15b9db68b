/*
 * Body for an extraction request, written by kotlinx.serialization under PascalCase keys; all
 * three fields are required, since none is nullable or has a default.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExtractionRequest(
    @SerialName("AcceptTermsAndConditions")
    val acceptTermsAndConditions: Boolean,
    @SerialName("DataFields")
    val dataFields: ExtractionDataFieldsRequest,
    @SerialName("Settings")
    val settings: ExtractionSettingsRequest
)
