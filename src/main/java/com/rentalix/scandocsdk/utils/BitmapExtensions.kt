/*
 * Turns a bitmap into text for JSON bodies: JPEG at quality 90 into an in-memory buffer, then
 * Base64 on a single line.
 */
package com.rentalix.scandocsdk.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * The bitmap compressed as JPEG and Base64 encoded without line breaks, as the requests carry it.
 */
fun Bitmap.encodeToBase64(): String {
    val outputStream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
    return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
}
