/*
 * Helpers shared by the SDK tests. They start the HTTP service and set the two system properties
 * with its base URLs, collect the SDK's event flow into a blocking queue, wait on that queue with
 * a deadline, and draw frames. Frames are white ARGB bitmaps with an optional QR code, which
 * ScanServiceStandIn reads as the document.
 */
package com.rentalix.scandocsdk

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rentalix.scandocsdk.stubs.ScanServiceStandIn
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.fail

/** Starts the service stand-in and points the SDK at it; call it before ScanDocSDK is first used. */
fun startServiceStandIn(acceptedKey: String): ScanServiceStandIn =
    ScanServiceStandIn(acceptedKey).start().also {
        System.setProperty("scandocsdk.keyServiceBaseUrl", it.keyServiceBaseUrl)
        System.setProperty("scandocsdk.scanAppBaseUrl", it.scanAppBaseUrl)
    }

/** Collects ScanDocSDK.outputEvent in [screen], as an app's screen does, until [screen] is cancelled. */
fun collectEvents(screen: CoroutineScope = CoroutineScope(Dispatchers.IO)): BlockingQueue<ScanDocEvent> {
    val events = LinkedBlockingQueue<ScanDocEvent>()
    // The queue is unbounded, so put never blocks the collector. The caller drains the queue from
    // its own thread.
    screen.launch {
        ScanDocSDK.outputEvent.collect { events.put(it) }
    }
    return events
}

/** Takes events until one matches, and returns all it took; fails after [seconds]. */
fun BlockingQueue<ScanDocEvent>.awaitEvent(seconds: Long = 30, matches: (ScanDocEvent) -> Boolean): List<ScanDocEvent> {
    val taken = ArrayList<ScanDocEvent>()
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // The wait shrinks to the time left. At or past the deadline, poll returns null at once
        // and the test fails, listing every event taken so far.
        val event = poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            ?: fail("no matching event in $seconds s; taken: $taken") as Nothing
        taken += event
        if (matches(event)) return taken
    }
}

/** A white frame that shows a document: a QR code of [lines] at its left, or nothing for null. */
fun documentFrame(lines: String?, width: Int = 640, height: Int = 480): Bitmap {
    val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    frame.eraseColor(Color.WHITE)
    if (lines != null) {
        // Leaves a 20 px margin: in 640x480 the code is 440x440 at (20,20), and the strip on the
        // right stays white.
        val side = minOf(width, height) - 40
        val code = QRCodeWriter().encode(lines, BarcodeFormat.QR_CODE, side, side)
        for (y in 0 until side) for (x in 0 until side) {
            if (code[x, y]) frame.setPixel(20 + x, 20 + y, Color.BLACK)
        }
    }
    return frame
}
