/*
 * Bundles the terms-acceptance flag with the data fields into one body, serialized under the
 * capitalized SerialName keys.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ValidationRequest(
    @SerialName("AcceptTermsAndConditions")
    val acceptTermsAndConditions: Boolean,
    @SerialName("DataFields")
    val dataFields: ValidationDataFieldsRequest,
)
