/*
 * Runs FetchImageFromStreamMap over a flow of two bitmaps. Each pair, in input order, must hold
 * the original bitmap itself and a copy whose longest edge is 384 with the ratio kept. So 1000x750
 * gives 384x288 (750·384/1000), and 200x400 gives 192x384, which means smaller images are scaled
 * up too.
 */
package com.rentalix.scandocsdk

import android.graphics.Bitmap
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchImageFromStreamMapTest {

    @Test
    fun eachBitmapIsPairedInOrderWithACopyWhoseLongestEdgeIs384() {
        val landscape = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)
        val portrait = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)

        val pairs = runBlocking { FetchImageFromStreamMap(flowOf(landscape, portrait)).toList() }

        assertEquals(2, pairs.size)
        assertSame(landscape, pairs[0].first)
        assertEquals(384 to 288, pairs[0].second.width to pairs[0].second.height)
        assertSame(portrait, pairs[1].first)
        assertEquals(192 to 384, pairs[1].second.width to pairs[1].second.height)
    }
}
