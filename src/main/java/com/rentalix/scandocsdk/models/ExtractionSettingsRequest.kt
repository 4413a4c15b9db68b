/*
 * Carries eleven Boolean extraction flags as one immutable value that kotlinx.serialization
 * converts to and from JSON, writing each property under the PascalCase key given in its
 * SerialName annotation.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every flag must be passed when constructing, and decoding JSON
 * that lacks any of the eleven keys fails; skipDocumentsSizeCheck is read and written under the
 * key SkipDocumentSizeCheck.
 */
@Serializable
data class ExtractionSettingsRequest(
    @SerialName("IgnoreBackImage")
    val ignoreBackImage: Boolean,
    @SerialName("ShouldReturnDocumentImage")
    val shouldReturnDocumentImage: Boolean,
    @SerialName("ShouldReturnFaceIfDetected")
    val shouldReturnFaceIfDetected: Boolean,
    @SerialName("ShouldReturnSignatureIfDetected")
    val shouldReturnSignatureIfDetected: Boolean,
    @SerialName("SkipDocumentSizeCheck")
    val skipDocumentsSizeCheck: Boolean,
    @SerialName("SkipImageSizeCheck")
    val skipImageSizeCheck: Boolean,
    @SerialName("CanStoreImages")
    val canStoreImages: Boolean,
    @SerialName("EnforceDocsSameCountryTypeSeries")
    val enforceDocsSameCountryTypeSeries: Boolean,
    @SerialName("CaseSensitiveOutput")
    val caseSensitiveOutput: Boolean,
    @SerialName("StoreFaceImage")
    val storeFaceImage: Boolean,
    @SerialName("DontUseValidation")
    val dontUseValidation: Boolean,
)
