/*
 * Checks how AutoFitTextureView measures by giving it exact specs and reading the measured size.
 * With no ratio set it keeps the full 1000x1000. With 3:4 it takes the largest 3:4 box that fits:
 * 750x1000 in a square, and 600x800 in 600x1000, where the width limits it. A ratio with zero
 * width measures as if no ratio were set.
 */
package com.rentalix.scandocsdk

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoFitTextureViewTest {

    private fun AutoFitTextureView.measuredIn(width: Int, height: Int): Pair<Int, Int> {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        return measuredWidth to measuredHeight
    }

    @Test
    fun measuresToTheLargestSizeOfItsRatioThatFits() {
        val view = AutoFitTextureView(RuntimeEnvironment.getApplication())
        assertEquals(1000 to 1000, view.measuredIn(1000, 1000))

        view.setAspectRatio(3, 4)
        assertEquals(750 to 1000, view.measuredIn(1000, 1000))
        assertEquals(600 to 800, view.measuredIn(600, 1000))

        view.setAspectRatio(0, 4)
        assertEquals(1000 to 1000, view.measuredIn(1000, 1000))
    }
}
