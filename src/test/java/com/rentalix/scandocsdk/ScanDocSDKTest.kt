/*
 * Exercises ScanDocSDK against ScanServiceStandIn over HTTP. Frames carry QR codes whose Key=Value
 * lines the service reads as document content, and the assertions go through the SDK's events and
 * the service's records. Each test after the first calls authenticated, so it can also run alone.
 * feedUntil sends one frame every 20 ms from a background coroutine until the awaited event
 * arrives.
 */
package com.rentalix.scandocsdk

import android.content.Context
import android.graphics.Bitmap
import com.rentalix.scandocsdk.ScanDocEvent.ExtractionInProgress
import com.rentalix.scandocsdk.ScanDocEvent.Extracted
import com.rentalix.scandocsdk.ScanDocEvent.NetworkError
import com.rentalix.scandocsdk.ScanDocEvent.ValidationInProgress
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * ScanDocSDK is a process-wide singleton: one service stand-in and one collection serve these
 * tests, which run in name order, as one app session goes on, until the last collects anew.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class ScanDocSDKTest {

    companion object {
        const val ACCEPTED_KEY = "accepted-key"
        /**
         * The companion is initialized before any test body runs, so the URL properties are set
         * before ScanDocSDK is touched.
         */
        val service = startServiceStandIn(ACCEPTED_KEY)
        val screen = CoroutineScope(Dispatchers.IO)
        /**
         * Lazy, so collecting starts on first use, after an initialize. Test f cancels screen,
         * which ends this collection.
         */
        val events by lazy { collectEvents(screen) }
    }

    private val context = RuntimeEnvironment.getApplication()

    /** Shows [frame] to the SDK, as a camera does, until an event matches; returns the events taken. */
    private fun feedUntil(frame: Bitmap, queue: BlockingQueue<ScanDocEvent> = events, matches: (ScanDocEvent) -> Boolean): List<ScanDocEvent> {
        // The feeder runs off the test thread, so the caller can block on the queue while frames
        // keep coming.
        val feeder = GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                ScanDocSDK.onImageFromCamera(frame)
                delay(20)
            }
        }
        try {
            return queue.awaitEvent(matches = matches)
        } finally {
            // Joined even when the wait fails, so no frame from this feeder reaches a later test.
            runBlocking { feeder.cancelAndJoin() }
        }
    }

    private fun awaitAcceptedKey() {
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for the first accepted authentication. On timeout it simply returns
        // and leaves failing to the assertions.
        while (service.acceptedKeys.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Makes sure the SDK is collected and authenticated, for a test run on its own. */
    private fun authenticated() {
        if (service.acceptedKeys.isEmpty()) {
            ScanDocSDK.initialize(ACCEPTED_KEY, true, context)
            events
            awaitAcceptedKey()
        }
    }

    @Test
    fun a_refusedKeyIsRetriedWithTheKeySetLaterAndOneSubClient() {
        ScanDocSDK.initialize("refused-key", true, context)
        // A subClient is stored even for a refused key. The same value must survive the second
        // initialize and go with every authentication, so at least two are received.
        val preferences = context.getSharedPreferences("ScanDocSDK", Context.MODE_PRIVATE)
        val subClient = preferences.getString("subClient", null)
        assertNotNull(subClient)

        // Waiting for the refusal's event makes sure the refused attempt happened before the key
        // changes.
        events.awaitEvent { it == NetworkError(ScanDocEventError.BadServerResponse) }
        ScanDocSDK.initialize(ACCEPTED_KEY, true, context)
        assertEquals(subClient, preferences.getString("subClient", null))
        awaitAcceptedKey()

        assertEquals(listOf(ACCEPTED_KEY), service.acceptedKeys)
        assertTrue(service.subClientsReceived.size >= 2)
        assertTrue(service.subClientsReceived.all { it == subClient })
    }

    @Test
    fun b_oneSidedDocumentIsValidatedThenExtracted() {
        authenticated()
        // A blank frame gets info code 1001. Its answered blur value must go out with the next
        // validation.
        feedUntil(documentFrame(null)) { it == ValidationInProgress("1001") }
        // Surname is empty, so the service marks it unread and the field must be null. BirthDate
        // is absent, also null, yet every field type stays a key. Face is x,y,width,height, so the
        // face image is cut to 60x80.
        val document = "Country=ESP\nName=ANA\nSurname=\nDocumentNumber=X123\nFace=400,100,60,80"
        feedUntil(documentFrame(document)) { it == ValidationInProgress("1000") }
        val extraction = events.awaitEvent { it is Extracted }

        assertEquals(ExtractionInProgress, extraction.first())
        val extracted = extraction.last() as Extracted
        assertEquals("ANA", extracted.fields[ExtractedFieldType.Name])
        assertEquals("X123", extracted.fields[ExtractedFieldType.DocumentNumber])
        assertNull(extracted.fields[ExtractedFieldType.Surname])
        assertNull(extracted.fields[ExtractedFieldType.BirthDate])
        assertEquals(ExtractedFieldType.entries.toSet(), extracted.fields.keys)
        assertEquals(listOf(640 to 480), extracted.documentImages!!.map { it.width to it.height })
        assertEquals(60 to 80, extracted.faceImage!!.let { it.width to it.height })
        assertNull(extracted.signatureImage)

        // each validation sends the blur values answered before it in this scan
        val validations = service.validations
        assertTrue(validations.size >= 2)
        assertTrue(validations.first().blurValuesSent.isEmpty())
        for (i in 1 until validations.size) {
            // For example, if the first answer is a and the second is b, the second validation
            // sends [a] and the third sends [a, b].
            assertEquals(validations[i - 1].blurValuesSent + validations[i - 1].blurValueAnswered, validations[i].blurValuesSent)
        }
    }

    @Test
    fun c_twoSidesAreExtractedTogetherOnceTheirCountriesAgree() {
        authenticated()
        // a side counts once the service has read it and its answer has come back
        fun answered(side: String, country: String) = { event: ScanDocEvent ->
            event == ValidationInProgress("1007") &&
                service.validations.any { it.document?.get("Side") == side && it.document["Country"] == country }
        }
        // the back is shown first, in a frame of its own size
        feedUntil(documentFrame("Side=BACK\nCountry=ESP\nDocumentNumber=E555", 480, 640), matches = answered("BACK", "ESP"))
        // A front from another country: its answer must come back before the matching front is
        // shown.
        feedUntil(documentFrame("Side=FRONT\nCountry=FRA\nName=LEA"), matches = answered("FRONT", "FRA"))
        // The ESP front agrees with the back, so extraction starts. The FRA front plays no part:
        // Name is ANA, and the images are the front's 640x480 followed by the back's 480x640.
        feedUntil(documentFrame("Side=FRONT\nCountry=ESP\nName=ANA")) { it is ExtractionInProgress }
        val extracted = events.awaitEvent { it is Extracted }.last() as Extracted

        assertEquals("ANA", extracted.fields[ExtractedFieldType.Name])
        assertEquals("E555", extracted.fields[ExtractedFieldType.DocumentNumber])
        assertEquals(listOf(640 to 480, 480 to 640), extracted.documentImages!!.map { it.width to it.height })
    }

    @Test
    fun d_aDroppedExtractionIsReportedAndScanningGoesOn() {
        authenticated()
        // While this is set, extraction connections close unanswered. The SDK must report
        // BadServerResponse and keep scanning, so the next frame still extracts.
        service.extractionDropped = true
        feedUntil(documentFrame("Country=ESP\nName=LEA")) { it is ExtractionInProgress }
        assertEquals(NetworkError(ScanDocEventError.BadServerResponse), events.awaitEvent { it is NetworkError }.last())

        service.extractionDropped = false
        feedUntil(documentFrame("Country=ESP\nName=ANA")) { it is ExtractionInProgress }
        assertEquals("ANA", (events.awaitEvent { it is Extracted }.last() as Extracted).fields[ExtractedFieldType.Name])
    }

    @Test
    fun e_expiredTokenIsRefreshedOnceAndARefusedRefreshIsReported() {
        authenticated()
        // Tokens older than 1 s are refused, and the sleep ages the current one, so the next scan
        // must refresh it and still extract.
        service.tokenLifetimeMillis = 1000
        Thread.sleep(1100)
        feedUntil(documentFrame("Country=ESP\nName=ANA")) { it == ValidationInProgress("1000") }
        events.awaitEvent { it is Extracted }
        assertFalse(service.refreshes.isEmpty())

        // With refresh tokens revoked and the access token expired again, the refresh is refused
        // and the SDK must report UnableToAuthenticate.
        service.revokeRefreshTokens()
        Thread.sleep(1100)
        feedUntil(documentFrame(null)) { it is NetworkError }.let {
            assertEquals(NetworkError(ScanDocEventError.UnableToAuthenticate), it.last())
        }
    }

    @Test
    fun f_scanningStartsAgainWhenTheScreenCollectsAgain() {
        authenticated()
        // Cancelling screen ends the first collection. A new collector must start receiving
        // events, and scanning must run again.
        runBlocking { screen.coroutineContext.job.cancelAndJoin() }

        val eventsAgain = collectEvents()
        feedUntil(documentFrame("Country=ESP\nName=ANA"), eventsAgain) { it is ExtractionInProgress }
        assertEquals("ANA", (eventsAgain.awaitEvent { it is Extracted }.last() as Extracted).fields[ExtractedFieldType.Name])
    }
}
