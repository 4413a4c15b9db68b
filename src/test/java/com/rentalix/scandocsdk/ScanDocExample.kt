/*
 * Runs the camera, view and SDK together on Robolectric's paused main looper. run turns the frames
 * property into bitmaps for scan, which ScanDocCameraTest also calls. scan loops: it idles the
 * looper so that posted camera callbacks run, shows the next frame, and drains events for up to
 * 100 ms before showing another. It stops at the first Extracted or at the deadline, then closes
 * the camera.
 */
package com.rentalix.scandocsdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Size
import com.rentalix.scandocsdk.stubs.CameraStandIn
import com.rentalix.scandocsdk.stubs.ShadowPreviewSession
import com.rentalix.scandocsdk.stubs.ShadowPreviewTextureView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The library's example, as an app and the device run it, under Robolectric:
 * `mvn -q test -Dtest=ScanDocExample -Dframes=<image files, comma-separated> [-DuserKey=<key>] [-Dseconds=<n>]`.
 * The camera stand-in shows the files in turn, about ten a second; each event is printed on a line
 * of its own, until the first Extracted or after `seconds` (30 unless given).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewTextureView::class, ShadowPreviewSession::class])
class ScanDocExample {

    @Test
    fun run() {
        // Blank entries, such as one left by a trailing comma, are dropped. A file that decodes to
        // no bitmap fails the run.
        val frames = System.getProperty("frames").orEmpty().split(",").filter { it.isNotBlank() }.map {
            BitmapFactory.decodeFile(it.trim()) ?: throw IllegalArgumentException("not an image: $it")
        }
        require(frames.isNotEmpty()) { "give the camera's pictures with -Dframes=<image files, comma-separated>" }
        scan(frames, System.getProperty("userKey", "example-key"), System.getProperty("seconds", "30").toLong()) {
            println(describe(it))
        }
    }

    companion object {
        /**
         * Starts the service stand-in (accepting the key example-key) and the camera stand-in, opens an
         * Activity that shows an AutoFitTextureView with a started ScanDocCamera, initializes the SDK
         * and collects its events. Returns the view once Extracted comes, or [seconds] have passed.
         */
        fun scan(frames: List<Bitmap>, userKey: String, seconds: Long, onEvent: (ScanDocEvent) -> Unit): AutoFitTextureView {
            // Only example-key is accepted, whatever userKey is, so any other key is refused at
            // authentication.
            startServiceStandIn("example-key")
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            CameraStandIn.addBackCamera(activity, Size(1600, 1200))
            val textureView = AutoFitTextureView(activity)
            activity.setContentView(textureView)
            val camera = ScanDocCamera(textureView)
            camera.start()
            // The view had no texture when start ran, so this callback is what opens the camera.
            CameraStandIn.surfaceAvailable(textureView)

            ScanDocSDK.initialize(userKey, true, activity)
            val events = collectEvents()
            val end = System.currentTimeMillis() + seconds * 1000
            var shown = 0
            showing@ while (System.currentTimeMillis() < end) {
                // Runs the posted camera and session callbacks. Until the repeating request is
                // set, show ignores frames, so the first passes show nothing.
                shadowOf(Looper.getMainLooper()).idle()
                // The index cycles through the frames: with three files it shows 0, 1, 2, 0, 1 and
                // so on.
                CameraStandIn.show(textureView, frames[shown++ % frames.size])
                val nextFrame = System.currentTimeMillis() + 100
                while (true) {
                    // The wait shrinks as the 100 ms pass. At zero or below, poll returns null at
                    // once, which ends this frame's window.
                    val event = events.poll(nextFrame - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
                    onEvent(event)
                    if (event is ScanDocEvent.Extracted) break@showing
                }
            }
            // Closing the session clears CameraStandIn's preview flag, so later calls to show do
            // nothing.
            camera.stop()
            return textureView
        }

        /**
         * An Extracted event prints one name=value line per non-null field, then the size of each
         * image, or null.
         */
        private fun describe(event: ScanDocEvent): String = when (event) {
            is ScanDocEvent.Extracted -> (listOf("Extracted") +
                event.fields.mapNotNull { (field, value) -> value?.let { "${field.value}=$it" } } +
                "documentImages=${event.documentImages?.map { "${it.width}x${it.height}" }}" +
                "faceImage=${event.faceImage?.let { "${it.width}x${it.height}" }}" +
                "signatureImage=${event.signatureImage?.let { "${it.width}x${it.height}" }}").joinToString("\n")
            is ScanDocEvent.ExtractionInProgress -> "ExtractionInProgress"
            else -> event.toString()
        }
    }
}
