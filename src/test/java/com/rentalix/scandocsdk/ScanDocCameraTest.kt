/*
 * Runs the whole path once: ScanDocCamera, ScanDocSDK, CameraStandIn and ScanServiceStandIn, with
 * one frame whose QR code carries a country and a name, capped at 60 s. The last event must be
 * Extracted with that name. The view must also have taken the sensor size 1600x1200 as the ratio
 * 1200:1600, which is 3:4, so inside 1000x1000 it measures 750x1000.
 */
package com.rentalix.scandocsdk

import android.view.View.MeasureSpec
import com.rentalix.scandocsdk.stubs.ShadowPreviewSession
import com.rentalix.scandocsdk.stubs.ShadowPreviewTextureView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewTextureView::class, ShadowPreviewSession::class])
class ScanDocCameraTest {

    @Test
    fun documentShownToTheCameraComesBackExtractedAndTheViewTakesTheCamerasRatio() {
        val events = ArrayList<ScanDocEvent>()
        val frame = documentFrame("Country=ESP\nName=ANA")

        val textureView = ScanDocExample.scan(listOf(frame), "example-key", 60) { events += it }

        val extracted = events.last() as ScanDocEvent.Extracted
        assertEquals("ANA", extracted.fields[ExtractedFieldType.Name])
        // the camera's 1600 x 1200 preview, as a portrait screen shows it
        val exactly1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        textureView.measure(exactly1000, exactly1000)
        assertEquals(750 to 1000, textureView.measuredWidth to textureView.measuredHeight)
    }
}
