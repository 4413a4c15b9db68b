package com.rentalix.scandocsdk.models

import kotlinx.serialization.Serializable

/**
 * How a field was read (MRZ or OCR). No member is read; the decoder skips the keys it holds.
 */
@Serializable
class ExtractionFieldDataMethodResponse
