package com.rentalix.scandocsdk

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * This class transforms the original image to an image scaled so that the maximum edge length is 384 pixels.
 * It emits a pair where the first value is the original image and the second value is the scaled image.
 */
class FetchImageFromStreamMap(private val upstream: Flow<Bitmap>) : Flow<Pair<Bitmap, Bitmap>> {
    /**
     * Each upstream bitmap becomes one downstream pair, in the same order. Every collect call
     * collects upstream again.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Bitmap, Bitmap>>) {
        upstream.collect(FetchImageFromStreamMapCollector(collector))
    }

}
