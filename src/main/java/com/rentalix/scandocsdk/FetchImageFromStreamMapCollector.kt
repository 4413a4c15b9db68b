/*
 * Scales each incoming bitmap so that its longer edge becomes 384 pixels, keeping the aspect
 * ratio, and emits the original together with the scaled copy downstream.
 */
package com.rentalix.scandocsdk

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

class FetchImageFromStreamMapCollector(private val downstream: FlowCollector<Pair<Bitmap, Bitmap>>) : FlowCollector<Bitmap> {
    override suspend fun emit(value: Bitmap) {
        val heightInPixels = value.height.toDouble()
        val widthInPixels = value.width.toDouble()
        val maxEdge = 384.0
        // A 1920x1080 image gives a coefficient of 5, so the copy is 384x216.
        val resizingCoef = max(heightInPixels, widthInPixels) / maxEdge
        val newHeight = heightInPixels / resizingCoef
        val newWidth = widthInPixels / resizingCoef

        val resizedImage = Bitmap.createScaledBitmap(value, newWidth.toInt(), newHeight.toInt(), true)
        downstream.emit(Pair(value, resizedImage))
    }

}
