/*
 * Runs a document-scan session as a single shared instance that talks to two HTTP services from a
 * background loop. The caller runs initialize first to set the user key, the terms flag and a
 * per-install client id, then collects outputEvent, and the first collection starts the loop. The
 * loop authenticates, then repeats three steps: it pulls camera frames pushed through
 * onImageFromCamera, sends a half-size copy of each to validation until the server confirms a
 * whole document, and posts the full-size frames to extraction. Progress, errors and extracted
 * data all leave through one event flow. The access and refresh tokens live in fields that
 * authenticate and authenticateRefresh overwrite and that later requests read.
 */
package com.rentalix.scandocsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.rentalix.scandocsdk.models.AuthenticateRefreshRequest
import com.rentalix.scandocsdk.models.AuthenticateRefreshResponse
import com.rentalix.scandocsdk.models.AuthenticateRequest
import com.rentalix.scandocsdk.models.AuthenticateResponse
import com.rentalix.scandocsdk.models.ExtractionDataFieldsRequest
import com.rentalix.scandocsdk.models.ExtractionFieldDataResponse
import com.rentalix.scandocsdk.models.ExtractionRequest
import com.rentalix.scandocsdk.models.ExtractionResponse
import com.rentalix.scandocsdk.models.ExtractionSettingsRequest
import com.rentalix.scandocsdk.models.ValidationDataFieldsRequest
import com.rentalix.scandocsdk.models.ValidationRequest
import com.rentalix.scandocsdk.models.ValidationResponse
import com.rentalix.scandocsdk.utils.Result
import com.rentalix.scandocsdk.utils.encodeToBase64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The constructor is private, so the only instance is the one the companion holds, and every
 * public call reaches it through the companion.
 */
class ScanDocSDK private constructor() {

    /**
     * Each base URL is read once from a JVM system property, with a built-in default when the
     * property is unset. The key-service URL serves authenticate and authenticateRefresh, and the
     * scan-app URL serves validation and extraction.
     */
    private val keyServiceBaseUrl = System.getProperty("scandocsdk.keyServiceBaseUrl", "https://api.vendor.example/ks")
    private val scanAppBaseUrl = System.getProperty("scandocsdk.scanAppBaseUrl", "https://api.vendor.example/ss")

    /**
     * This flow has no replay, so any event emitted while nothing is subscribed is lost. Once
     * shareIn starts, its own subscription keeps this flow subscribed from then on.
     */
    private val outputEventSubject = MutableSharedFlow<ScanDocEvent>()
    /**
     * Camera frames pass through here with no replay and no buffer. A frame emitted while
     * fetchImageFromStream is not collecting has no subscriber and is dropped. A frame emitted
     * while it is collecting suspends the emitter until it is taken.
     */
    private val cameraImageStreamSubject = MutableSharedFlow<Bitmap>()
    /**
     * This scope is a val and is never recreated, nor cancelled: a collector that stops cancels
     * only the networking loops under networkingJob.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Parent of the networking loops. Cancelling its children leaves it active, so a later
     * collection launches a new loop under it.
     */
    private val networkingJob = SupervisorJob()

    /**
     * Responses are decoded with ignoreUnknownKeys, so server JSON with extra keys still decodes
     * into the response models.
     */
    private val jsonDecode = Json {
        ignoreUnknownKeys = true
    }

    private val jsonEncode = Json {
        ignoreUnknownKeys = false
        // Null properties are left out of request JSON. For example, a single-image extraction
        // sends no BackImageType or BackImageCropped keys.
        explicitNulls = false
    }

    /**
     * userKey, subClient and acceptTermsAndConditions are set only by initialize and are read when
     * the loop authenticates and builds its requests. initialize must therefore run before
     * outputEvent is first collected.
     */
    private var userKey: String = ""

    private var subClient: String = ""

    /**
     * Written by the authenticate loop and again by every successful authenticateRefresh. The loop
     * reads it at the start of each round.
     */
    private var accessToken: String = ""

    private var refreshToken: String = ""

    private var acceptTermsAndConditions = false

    companion object {
        /**
         * Created eagerly with the companion, so the flows, the scope and the outputEventPublisher
         * pipeline exist before initialize runs.
         */
        private val shared: ScanDocSDK = ScanDocSDK()

        fun initialize(
            userKey: String,
            acceptTermsAndConditions: Boolean,
            context: Context
        ): Unit =
            shared.initialize(
                userKey,
                acceptTermsAndConditions,
                context
            )

        /**
         * Every access returns the same shared pipeline object. Collecting it is what starts the
         * networking.
         */
        val outputEvent: Flow<ScanDocEvent>
            get() {
                return shared.outputEventPublisher
            }

        /**
         * Kept internal, so only code in this module feeds frames. With no replay, a frame only
         * matters if a validation round is waiting for one at that moment.
         */
        internal suspend fun onImageFromCamera(image: Bitmap) =
            shared.cameraImageStreamSubject.emit(image)
    }

    /**
     * The subClient id is read from private SharedPreferences and is created only when absent.
     * This keeps one id per app install across launches: the first run stores a random UUID, and
     * later runs reuse it.
     */
    private fun initialize(
        userKey: String,
        acceptTermsAndConditions: Boolean,
        context: Context
    ) {
        this.userKey = userKey
        this.acceptTermsAndConditions = acceptTermsAndConditions
        val sharedPrefsKey = "subClient"
        val sharedPref = context.getSharedPreferences(
            "ScanDocSDK",
            Context.MODE_PRIVATE
        )
        val subClient = sharedPref.getString(sharedPrefsKey, null)
        if (subClient != null) {
            this.subClient = subClient
        } else {
            UUID.randomUUID().toString().run {
                // apply writes to disk asynchronously, but the value is assigned to the field at
                // once, so this session does not depend on the write finishing.
                sharedPref.edit().putString(sharedPrefsKey, this).apply()
                this@ScanDocSDK.subClient = this
            }
        }
    }

    /**
     * Property initializers run top to bottom. This one reads outputEventSubject and
     * coroutineScope, so it must stay declared below them. SharingStarted.Lazily makes shareIn
     * subscribe upstream on the first collector and never stop afterwards.
     */
    private val outputEventPublisher: Flow<ScanDocEvent> =
        outputEventSubject
            .shareIn(coroutineScope, SharingStarted.Lazily)
            .onStart {
                // onStart sits after shareIn, so it runs once for each collector. Every new
                // collection launches one more networking loop under networkingJob.
                initializeNetworkingAndOutputEvents()
            }
            .catch { _: Throwable ->
                try {
                    // Cancelling stops the networking loops for every collector, not only the one
                    // that failed; shareIn keeps running. The try ignores any error the cancel
                    // throws.
                    networkingJob.cancelChildren()
                } catch (_: Exception) {
                }
            }
            .onCompletion { _: Throwable? ->
                try {
                    // Runs whenever a collector finishes, including when it is cancelled. Because
                    // every loop is a child of networkingJob, ending one collection stops the
                    // loops started by all collections.
                    networkingJob.cancelChildren()
                } catch (_: Exception) {
                }
            }

    private fun initializeNetworkingAndOutputEvents() {
        // Passing networkingJob in the context makes it the parent in place of the scope's own
        // job. That is why cancelChildren on it reaches these loops.
        coroutineScope.launch(networkingJob) {

            // Authentication is retried every 2 seconds until it succeeds, and each failed attempt
            // emits a NetworkError. A Failure with no error object is reported as BadUrl.
            while (true) {
                val authenticateResult = authenticate(
                    keyServiceBaseUrl = keyServiceBaseUrl,
                    userKey = userKey,
                    subClient = subClient
                )
                if (authenticateResult is Result.Success) {
                    val authenticationResponseHolder = authenticateResult.getOrNull()
                    accessToken = authenticationResponseHolder?.accessToken.toString()
                    refreshToken = authenticationResponseHolder?.refreshToken.toString()
                    break
                } else if (authenticateResult is Result.Failure) {
                    val error = authenticateResult.errorOrNull() ?: ScanDocEventError.BadUrl
                    outputEventSubject.emit(ScanDocEvent.NetworkError(error))
                }
                delay(2000)
            }

            // This loop has no exit and ends only by cancellation. Each round waits for a
            // validated document, pauses 500 ms, extracts, and emits the result, then starts over
            // for the next document with a fresh blur history. It passes the current token fields,
            // so a token refreshed in one round is used in the next.
            while (true) {
                val images = getValidatedImages(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    keyServiceBaseUrl = keyServiceBaseUrl,
                    outputEventSubject = outputEventSubject,
                    acceptTermsAndConditions = acceptTermsAndConditions
                )
                delay(500)
                val extractionResponseResult = extract(
                    images = images,
                    keyServiceBaseUrl = keyServiceBaseUrl,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    shouldDoAuthenticationIfNeeded = true,
                    outputEventSubject = outputEventSubject,
                    acceptTermsAndConditions = acceptTermsAndConditions
                )
                sendOutputFromExtractionResponse(extractionResponseResult, outputEventSubject)
            }
        }
    }

    /**
     * Sends the frames to extraction and may retry once after a 401. The first frame becomes the
     * front image and the second, if there is one, the back. getValidatedImages returns one or two
     * frames, so the front is present on this path.
     */
    private suspend fun extract(
        images: List<Bitmap>,
        keyServiceBaseUrl: String,
        accessToken: String,
        refreshToken: String,
        shouldDoAuthenticationIfNeeded: Boolean,
        outputEventSubject: MutableSharedFlow<ScanDocEvent>,
        acceptTermsAndConditions: Boolean
    ): Result<ExtractionResponse, ScanDocEventError> {
        // Emitted before the Base64 encoding and the request, so listeners see progress even if
        // the request then fails.
        outputEventSubject.emit(ScanDocEvent.ExtractionInProgress)
        val frontSide = images.getOrNull(0)?.encodeToBase64()
        val backSide = images.getOrNull(1)?.encodeToBase64()
        delay(100)
        val dataFieldsRequest = ExtractionDataFieldsRequest(
            frontImage = frontSide,
            frontImageType = "base64",
            frontImageCropped = false,
            backImage = backSide,
            backImageType = if (backSide != null) "base64" else null,
            backImageCropped = if (backSide != null) false else null
        )
        // The same fixed settings go with every extraction request. Only the images and the terms
        // flag vary between calls.
        val settingsRequest = ExtractionSettingsRequest(
            ignoreBackImage = true,
            shouldReturnDocumentImage = true,
            shouldReturnFaceIfDetected = true,
            shouldReturnSignatureIfDetected = true,
            skipDocumentsSizeCheck = true,
            skipImageSizeCheck = true,
            canStoreImages = false,
            enforceDocsSameCountryTypeSeries = false,
            caseSensitiveOutput = true,
            storeFaceImage = false,
            dontUseValidation = true
        )
        val extractionRequest = ExtractionRequest(
            acceptTermsAndConditions = acceptTermsAndConditions,
            dataFields = dataFieldsRequest,
            settings = settingsRequest
        )
        // Extraction goes to the scan-app URL. The keyServiceBaseUrl parameter is used only for a
        // token refresh.
        val url = URL("$scanAppBaseUrl/extraction/")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Connect and read each time out after 10000 ms, that is 10 seconds. A timeout surfaces as
        // an IOException.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty("accept", "application/json")
        // The token is sent as the raw header value, without a scheme prefix.
        connection.setRequestProperty("Authorization", accessToken)

        val jsonBody = jsonEncode.encodeToString(extractionRequest)

        connection.doOutput = true
        // A failed send, or a connection lost before the answer, gives BadServerResponse.
        val responseCode = try {
            connection.outputStream.use { outputStream ->
                outputStream.write(jsonBody.toByteArray())
            }
            // For non-200 codes the error stream is closed without being read. The ?. is needed
            // because HttpURLConnection returns null when there is no error body.
            connection.responseCode.also { if (it != 200) connection.errorStream?.close() }
        } catch (e: IOException) {
            return Result.failure(ScanDocEventError.BadServerResponse)
        }

        // A 200 response is read and decoded. A failed read gives BadServerResponse, and
        // undecodable JSON gives CannotParseResponse.
        if (responseCode == 200) {
            val responseData = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                return Result.failure(ScanDocEventError.BadServerResponse)
            }
            val extractionResponse = try {
                jsonDecode.decodeFromString<ExtractionResponse>(responseData)
            } catch (e: Exception) {
                return Result.failure(ScanDocEventError.CannotParseResponse)
            }
            return Result.success(extractionResponse)
        } else if (responseCode == 401 && shouldDoAuthenticationIfNeeded) {
            val refreshTokenResponse = authenticateRefresh(keyServiceBaseUrl, refreshToken)
            val refreshedToken = refreshTokenResponse.getOrNull()?.accessToken
            if (refreshedToken != null)
                return extract(
                    images = images,
                    keyServiceBaseUrl = keyServiceBaseUrl,
                    accessToken = refreshedToken,
                    refreshToken = refreshToken,
                    shouldDoAuthenticationIfNeeded = false,
                    outputEventSubject = outputEventSubject,
                    acceptTermsAndConditions = acceptTermsAndConditions
                )
            else
                return Result.failure(ScanDocEventError.UnableToAuthenticate)
        } else {
            return Result.failure(ScanDocEventError.BadServerResponse)
        }
    }

    /**
     * Always emits exactly one event: Extracted on success, or NetworkError carrying the same
     * error on failure.
     */
    private suspend fun sendOutputFromExtractionResponse(
        result: Result<ExtractionResponse, ScanDocEventError>,
        outputEventSubject: MutableSharedFlow<ScanDocEvent>
    ) {
        outputEventSubject.emit(
            when (result) {
                is Result.Success<ExtractionResponse> -> {
                    val response = result.value
                    // If imageData is absent, documentImages, faceImage and signatureImage are
                    // null. If the face or signature bytes cannot be decoded, decodeByteArray
                    // yields null for that image.
                    ScanDocEvent.Extracted(
                        documentImages = response.imageData?.documents?.mapNotNull {
                            // decodeByteArray returns null for undecodable bytes, and mapNotNull
                            // drops those documents.
                            val decodedByteArray = Base64.decode(it, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
                        },
                        faceImage = response.imageData?.faceImage?.let {
                            val decodedByteArray = Base64.decode(it, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
                        },
                        signatureImage = response.imageData?.signature?.let {
                            val decodedByteArray = Base64.decode(it, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
                        },
                        fields = mapOf(
                            ExtractedFieldType.Name to getValueFromFieldData(response.data?.name),
                            ExtractedFieldType.Surname to getValueFromFieldData(response.data?.surname),
                            ExtractedFieldType.BirthDate to getValueFromFieldData(response.data?.birthDate),
                            ExtractedFieldType.Gender to getValueFromFieldData(response.data?.gender),
                            ExtractedFieldType.PlaceOfBirth to getValueFromFieldData(response.data?.placeOfBirth),
                            ExtractedFieldType.Nationality to getValueFromFieldData(response.data?.nationality),
                            ExtractedFieldType.DocumentNumber to getValueFromFieldData(response.data?.documentNumber),
                            ExtractedFieldType.IssuedDate to getValueFromFieldData(response.data?.issuedDate),
                            ExtractedFieldType.ExpiryDate to getValueFromFieldData(response.data?.expiryDate),
                            ExtractedFieldType.CountryOfIssue to getValueFromFieldData(response.data?.countryOfIssue),
                            ExtractedFieldType.IssuingAuthority to getValueFromFieldData(response.data?.issuingAuthority),
                            ExtractedFieldType.AddressCountry to getValueFromFieldData(response.data?.addressCountry),
                            ExtractedFieldType.AddressZip to getValueFromFieldData(response.data?.addressZip),
                            ExtractedFieldType.AddressCity to getValueFromFieldData(response.data?.addressCity),
                            ExtractedFieldType.AddressCounty to getValueFromFieldData(response.data?.addressCounty),
                            ExtractedFieldType.AddressStreet to getValueFromFieldData(response.data?.addressStreet),
                            ExtractedFieldType.PersonalIdentificationNumber to getValueFromFieldData(
                                response.data?.personalIdentificationNumber
                            ),
                            ExtractedFieldType.GivenName to getValueFromFieldData(response.data?.givenName),
                            ExtractedFieldType.FamilyName to getValueFromFieldData(response.data?.familyName),
                            ExtractedFieldType.MothersGivenName to getValueFromFieldData(
                                response.data?.mothersGivenName
                            ),
                            ExtractedFieldType.MothersFamilyName to getValueFromFieldData(
                                response.data?.mothersFamilyName
                            ),
                            ExtractedFieldType.SecondLastName to getValueFromFieldData(response.data?.secondLastName),
                            ExtractedFieldType.Address to getValueFromFieldData(response.data?.address),
                            ExtractedFieldType.PlaceOfIssue to getValueFromFieldData(response.data?.placeOfIssue),
                            ExtractedFieldType.FathersGivenName to getValueFromFieldData(response.data?.fathersGivenName),
                            ExtractedFieldType.FathersFamilyName to getValueFromFieldData(response.data?.fathersFamilyName),
                        )
                    )
                }

                is Result.Failure<ExtractionResponse, ScanDocEventError> -> {
                    ScanDocEvent.NetworkError(result.error)
                }
            }
        )
    }

    /**
     * Returns recommendedValue only when read is exactly true. Both read = false and read = null
     * give null, even if a recommendedValue is present.
     */
    private fun getValueFromFieldData(fieldData: ExtractionFieldDataResponse?): String? {
        if (fieldData == null) return null
        // only fields that were actually read yield a value
        if (fieldData.read != true) return null
        return fieldData.recommendedValue
    }

    /**
     * Keeps pulling frames until the server confirms a document, so this call never returns an
     * empty list. A failed validation emits a NetworkError and moves straight to the next frame
     * without any pause.
     */
    private suspend fun getValidatedImages(
        accessToken: String,
        refreshToken: String,
        keyServiceBaseUrl: String,
        outputEventSubject: MutableSharedFlow<ScanDocEvent>,
        acceptTermsAndConditions: Boolean
    ): List<Bitmap> {
        // Each successful response that reports a blur value adds it here, and the whole list goes
        // with the next request. For example, after values 0.2 and 0.3 the third request sends
        // both. A response without a value empties the list.
        val docBlurValues: MutableList<Double> = ArrayList()
        // Keyed by the side string of the response, so a later confirmed frame of the same side
        // replaces the earlier one.
        val docSides = mutableMapOf<String, Pair<ValidationResponse, Bitmap>>()
        while (true) {
            val (imageForExtraction, imageForRequest) = fetchImageFromStream()
            val validationResult = validate(
                image = imageForRequest,
                keyServiceBaseUrl = keyServiceBaseUrl,
                accessToken = accessToken,
                refreshToken = refreshToken,
                shouldDoAuthenticationIfNeeded = true,
                docBlurValues = docBlurValues,
                acceptTermsAndConditions = acceptTermsAndConditions
            )
            if (validationResult is Result.Success<ValidationResponse>) {
                val response = validationResult.value
                val blurValue = response.detectedBlurValue
                if (blurValue != null) {
                    docBlurValues.add(blurValue)
                } else {
                    // no blur value reported: reset the accumulated values
                    docBlurValues.clear()
                }

                // Emitted for every successful response, including the one that ends the search,
                // before it returns.
                outputEventSubject.emit(ScanDocEvent.ValidationInProgress(response.infoCode))

                // validated must be exactly true, so null or false means trying the next frame.
                // Codes other than 1000 and 1007 also just loop. trim lets a code padded with
                // spaces still match.
                if (response.validated == true) {
                    when (response.infoCode.trim()) {
                        "1000" -> {
                            return listOf(imageForExtraction)
                        }

                        "1007" -> {
                            // A response with no side is not stored, so it can never complete a
                            // pair.
                            response.side?.let {
                                docSides[it] = Pair(response, imageForExtraction)
                            }

                            val frontBackSides = docSides
                                .filterKeys {
                                    // Only the exact strings FRONT and BACK count. Any other side
                                    // stored in docSides is ignored.
                                    it in setOf("FRONT", "BACK")
                                }
                            if (frontBackSides.containsKey("FRONT") &&
                                frontBackSides.containsKey("BACK") &&
                                frontBackSides.values.all {
                                    // With both sides present, this checks that the two stored
                                    // responses report the same country, and two null countries
                                    // compare as equal. If the countries differ, the loop keeps
                                    // going until a new frame of either side replaces a stored
                                    // one.
                                    it.first.country == frontBackSides.values.first().first.country
                                }
                            ) {
                                // Front first, then back, whichever side was shown first.
                                return listOf("FRONT", "BACK").map { frontBackSides.getValue(it).second }
                            }
                        }
                    }
                }
            } else if (validationResult is Result.Failure<ValidationResponse, ScanDocEventError>) {
                outputEventSubject.emit(ScanDocEvent.NetworkError(validationResult.error))
            }
        }
    }

    /**
     * Sends one half-size frame plus the blur history, with the same single 401 retry as extract.
     * IOException maps to BadServerResponse. Serialization errors and any other exception map to
     * CannotParseResponse.
     */
    private suspend fun validate(
        image: Bitmap,
        keyServiceBaseUrl: String,
        accessToken: String,
        refreshToken: String,
        shouldDoAuthenticationIfNeeded: Boolean,
        docBlurValues: List<Double>,
        acceptTermsAndConditions: Boolean
    ): Result<ValidationResponse, ScanDocEventError> {
        try {
            val url = URL("$scanAppBaseUrl/validation/")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("content-type", "application/json")
            connection.setRequestProperty("Authorization", accessToken)

            val base64Image = image.encodeToBase64()
            val validationRequest = ValidationRequest(
                acceptTermsAndConditions = acceptTermsAndConditions,
                dataFields = ValidationDataFieldsRequest(
                    images = listOf(base64Image),
                    blurValues = docBlurValues
                )
            )

            val jsonBody = jsonEncode.encodeToString(validationRequest)

            connection.doOutput = true
            connection.outputStream.use { outputStream ->
                outputStream.write(jsonBody.toByteArray())
            }

            val responseCode = connection.responseCode
            // The error stream of a non-200 reply is closed before the branch below picks the
            // failure.
            if (responseCode != 200) connection.errorStream?.close()

            if (responseCode == 200) {
                val responseData = connection.inputStream.bufferedReader().use { it.readText() }
                val validationResponse =
                    jsonDecode.decodeFromString<ValidationResponse>(responseData)
                return Result.success(validationResponse)
            } else if (responseCode == 401 && shouldDoAuthenticationIfNeeded) {
                val refreshTokenResponse = authenticateRefresh(keyServiceBaseUrl, refreshToken)
                val refreshedToken = refreshTokenResponse.getOrNull()?.accessToken
                if (refreshedToken != null) {
                    return validate(
                        image = image,
                        keyServiceBaseUrl = keyServiceBaseUrl,
                        accessToken = refreshedToken,
                        refreshToken = refreshToken,
                        shouldDoAuthenticationIfNeeded = false,
                        docBlurValues = docBlurValues,
                        acceptTermsAndConditions = acceptTermsAndConditions
                    )
                } else {
                    return Result.failure(ScanDocEventError.UnableToAuthenticate)
                }
            } else {
                return Result.failure(ScanDocEventError.BadServerResponse)
            }
        } catch (e: IOException) {
            return Result.failure(ScanDocEventError.BadServerResponse)
        } catch (e: SerializationException) {
            return Result.failure(ScanDocEventError.CannotParseResponse)
        } catch (e: Exception) {
            return Result.failure(ScanDocEventError.CannotParseResponse)
        }
    }

    /**
     * Subscribes, waits for the next emitted frame, then unsubscribes. It returns the original
     * frame and a copy scaled to half of each side. For example, 1920x1080 becomes 960x540.
     * coerceAtLeast keeps a 1-pixel side at 1, because createScaledBitmap rejects a size of 0.
     */
    private suspend fun fetchImageFromStream(): Pair<Bitmap, Bitmap> {
        return cameraImageStreamSubject
            .take(1)
            .map { image ->
                // the original frame is kept for extraction, a scaled copy is sent for validation
                Pair(
                    image,
                    Bitmap.createScaledBitmap(
                        image,
                        (image.width / 2).coerceAtLeast(1),
                        (image.height / 2).coerceAtLeast(1),
                        true
                    )
                )
            }
            .single() // throws when no image was received
    }

    /**
     * A blocking call with no retry of its own. The caller's loop retries it every 2 seconds.
     * Non-200 gives BadServerResponse, an IOException also gives BadServerResponse, and any other
     * exception, such as bad JSON, gives CannotParseResponse.
     */
    private fun authenticate(
        keyServiceBaseUrl: String,
        userKey: String,
        subClient: String
    ): Result<AuthenticateResponse, ScanDocEventError> {
        val url = URL("$keyServiceBaseUrl/authenticate/")
        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("accept", "application/json")
            connection.setRequestProperty("content-type", "application/json")

            val authenticateRequest = AuthenticateRequest(
                userKey = userKey,
                subClient = subClient
            )
            val jsonBody = jsonEncode.encodeToString(authenticateRequest)

            connection.doOutput = true
            connection.outputStream.use { outputStream ->
                outputStream.write(jsonBody.toByteArray())
            }

            val responseCode = connection.responseCode
            if (responseCode != 200) connection.errorStream?.close()

            if (responseCode == 200) {
                val responseData = connection.inputStream.bufferedReader().use { it.readText() }
                val authenticateResponse =
                    jsonDecode.decodeFromString<AuthenticateResponse>(responseData)
                return Result.success(authenticateResponse)
            } else {
                return Result.failure(ScanDocEventError.BadServerResponse)
            }
        } catch (e: IOException) {
            return Result.failure(ScanDocEventError.BadServerResponse)
        } catch (e: Exception) {
            return Result.failure(ScanDocEventError.CannotParseResponse)
        }
    }

    /**
     * Gets a new access token from the stored refresh token. The refresh token itself is never
     * replaced here.
     */
    private fun authenticateRefresh(
        keyServiceBaseUrl: String,
        refreshToken: String
    ): Result<AuthenticateRefreshResponse, ScanDocEventError> {
        val url = URL("$keyServiceBaseUrl/authenticate/refresh")
        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("accept", "application/json")
            connection.setRequestProperty("content-type", "application/json")

            val authenticateRefreshRequest = AuthenticateRefreshRequest(
                refreshToken = refreshToken
            )
            val jsonBody = jsonEncode.encodeToString(authenticateRefreshRequest)

            connection.doOutput = true
            connection.outputStream.use { outputStream ->
                outputStream.write(jsonBody.toByteArray())
            }

            val responseCode = connection.responseCode
            if (responseCode != 200) connection.errorStream?.close()

            if (responseCode == 200) {
                val responseData = connection.inputStream.bufferedReader().use { it.readText() }
                val authenticateRefreshResponse =
                    jsonDecode.decodeFromString<AuthenticateRefreshResponse>(responseData)
                // Besides returning the token, this stores it in the shared field. The next round
                // of the outer loop then sends the refreshed token instead of the expired one.
                accessToken = authenticateRefreshResponse.accessToken
                return Result.success(authenticateRefreshResponse)
            } else {
                return Result.failure(ScanDocEventError.BadServerResponse)
            }
        } catch (e: IOException) {
            return Result.failure(ScanDocEventError.BadServerResponse)
        } catch (e: Exception) {
            return Result.failure(ScanDocEventError.CannotParseResponse)
        }
    }

}
