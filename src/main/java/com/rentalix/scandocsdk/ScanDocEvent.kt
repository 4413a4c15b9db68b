/*
 * Events reported during a document scan: validation with an info code, extraction in progress,
 * the extracted images and fields, or a network error.
 */
package com.rentalix.scandocsdk

import android.graphics.Bitmap

sealed class ScanDocEvent {
    data class ValidationInProgress(val infoCode: String) : ScanDocEvent()
    object ExtractionInProgress : ScanDocEvent()
    data class Extracted(
        val documentImages: List<Bitmap>?,
        val faceImage: Bitmap?,
        val signatureImage: Bitmap?,
        val fields: Map<ExtractedFieldType, String?>
    ) : ScanDocEvent()
    data class NetworkError(val error: ScanDocEventError) : ScanDocEvent()
}
