/*
 * Stand-in for the vendor's key service and scan service, which can't be reached here: a small HTTP
 * server on a loopback port (JDK com.sun.net.httpserver) that serves both. Every answer comes from
 * what it receives: it issues and checks tokens, decodes the images, reads the barcode (QR) in them
 * with ZXing, whose text lines `Key=Value` stand for what a document shows, and computes a blur
 * value from the pixels. It is compiled with the tests; the SDK is pointed at it with the system
 * properties scandocsdk.keyServiceBaseUrl and scandocsdk.scanAppBaseUrl.
 */
package com.rentalix.scandocsdk.stubs

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rentalix.scandocsdk.ExtractedFieldType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ScanServiceStandIn(private val acceptedKey: String, var tokenLifetimeMillis: Long = 600_000) {

    /** One validation as received and answered: the blur values sent, the one answered, what was read. */
    data class Validation(val blurValuesSent: List<Double>, val blurValueAnswered: Double, val document: Map<String, String>?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    val subClientsReceived = CopyOnWriteArrayList<String>()
    val acceptedKeys = CopyOnWriteArrayList<String>()
    val validations = CopyOnWriteArrayList<Validation>()
    val refreshes = CopyOnWriteArrayList<String>()

    /** While set, the connection of each extraction request is closed with no answer, as when the network drops. */
    @Volatile var extractionDropped = false

    val keyServiceBaseUrl get() = "http://127.0.0.1:${server.address.port}/ks"
    val scanAppBaseUrl get() = "http://127.0.0.1:${server.address.port}/ss"

    fun start(): ScanServiceStandIn {
        route("/ks/authenticate/") { body -> authenticate(body) }
        route("/ks/authenticate/refresh") { body -> refresh(body) }
        route("/ss/validation/") { body -> validate(body) }
        route("/ss/extraction/") { body -> extract(body) }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    /** Refresh tokens issued so far are refused from now on. */
    fun revokeRefreshTokens() = refreshTokens.clear()

    private class Answer(val status: Int, val body: JsonObject? = null)

    /** A request refused with [status]. */
    private class Refused(val status: Int) : Exception()

    private fun route(path: String, handle: (HttpExchange) -> Answer) {
        server.createContext(path) { exchange ->
            if (extractionDropped && path == "/ss/extraction/") return@createContext exchange.close()
            val answer = try {
                handle(exchange)
            } catch (e: Refused) {
                Answer(e.status)
            } catch (e: Exception) {
                Answer(400)
            }
            val bytes = answer.body?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.responseHeaders.add("content-type", "application/json")
            exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun HttpExchange.json(): JsonObject =
        kotlinx.serialization.json.Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    private fun newAccessToken(): String =
        UUID.randomUUID().toString().also { accessTokens[it] = System.currentTimeMillis() }

    private fun authenticate(exchange: HttpExchange): Answer {
        val body = exchange.json()
        body.string("sub_client")?.let { subClientsReceived.add(it) }
        val key = body.string("user_key")
        if (key != acceptedKey) return Answer(401)
        acceptedKeys.add(key)
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens.add(it) }
        return Answer(200, buildJsonObject {
            put("access_token", newAccessToken())
            put("refresh_token", refreshToken)
        })
    }

    private fun refresh(exchange: HttpExchange): Answer {
        val refreshToken = exchange.json().string("refresh_token")
        if (refreshToken == null || refreshToken !in refreshTokens) return Answer(401)
        refreshes.add(refreshToken)
        return Answer(200, buildJsonObject { put("access_token", newAccessToken()) })
    }

    /** The request's JSON; refused unless it carries a live access token and accepted terms. */
    private fun scanRequest(exchange: HttpExchange): JsonObject {
        val issuedAt = exchange.requestHeaders.getFirst("Authorization")?.let { accessTokens[it] }
        if (issuedAt == null || System.currentTimeMillis() - issuedAt > tokenLifetimeMillis) throw Refused(401)
        val body = exchange.json()
        if (body["AcceptTermsAndConditions"]?.jsonPrimitive?.boolean != true) throw Refused(400)
        return body
    }

    private fun validate(exchange: HttpExchange): Answer {
        val body = scanRequest(exchange)
        val dataFields = body.getValue("DataFields").jsonObject
        val image = decode(dataFields.getValue("Images").jsonArray[0].jsonPrimitive.content)
        val blurValue = blurValue(image)
        val document = readBarcode(image)
        val blurValuesSent = dataFields.getValue("BlurValues").jsonArray.map { it.jsonPrimitive.double }
        validations.add(Validation(blurValuesSent, blurValue, document))
        return Answer(200, buildJsonObject {
            put("InfoCode", if (document == null) "1001" else if ("Side" in document) "1007" else "1000")
            put("Validated", document != null)
            document?.get("Side")?.let { put("Side", it) }
            document?.get("Country")?.let { put("Country", it) }
            put("DetectedBlurValue", blurValue)
        })
    }

    private fun extract(exchange: HttpExchange): Answer {
        val body = scanRequest(exchange)
        val dataFields = body.getValue("DataFields").jsonObject
        val settings = body.getValue("Settings").jsonObject
        val images = listOfNotNull(dataFields.string("FrontImage"), dataFields.string("BackImage"))
        val decoded = images.map { decode(it) }
        val document = decoded.mapNotNull { readBarcode(it) }.fold(emptyMap<String, String>()) { all, one -> all + one }
        fun wanted(flag: String) = settings[flag]?.jsonPrimitive?.boolean == true
        fun cut(boxKey: String, flag: String): JsonElement {
            val box = document[boxKey]?.split(",")?.map { it.trim().toInt() }
            if (!wanted(flag) || box == null) return JsonNull
            return JsonPrimitive(encodeJpeg(decoded[0].getSubimage(box[0], box[1], box[2], box[3])))
        }
        return Answer(200, buildJsonObject {
            put("InfoCode", "1000")
            put("Errors", JsonArray(emptyList()))
            put("Warnings", JsonArray(emptyList()))
            put("Data", JsonObject(ExtractedFieldType.entries.associate { field ->
                val value = document[field.value]
                field.value to if (value == null) JsonNull else buildJsonObject {
                    put("Read", value.isNotEmpty())
                    put("Validated", value.isNotEmpty())
                    put("RecommendedValue", value.ifEmpty { null })
                    put("MRZ", JsonNull)
                    put("OCR", JsonNull)
                }
            }))
            put("ImageData", buildJsonObject {
                put("Documents", if (wanted("ShouldReturnDocumentImage")) JsonArray(images.map { JsonPrimitive(it) }) else JsonNull)
                put("FaceImage", cut("Face", "ShouldReturnFaceIfDetected"))
                put("Signature", cut("Signature", "ShouldReturnSignatureIfDetected"))
            })
        })
    }

    private fun decode(base64: String): BufferedImage =
        ImageIO.read(Base64.getDecoder().decode(base64).inputStream()) ?: throw IllegalArgumentException("not an image")

    private fun encodeJpeg(image: BufferedImage): String {
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }

    /** The barcode's `Key=Value` lines, or null when the image shows none. */
    private fun readBarcode(image: BufferedImage): Map<String, String>? = try {
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
            .lines()
            .filter { "=" in it }
            .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }
    } catch (e: ReaderException) {
        null
    }

    /** The variance of the Laplacian of the grey values: higher is sharper. */
    private fun blurValue(image: BufferedImage): Double {
        val grey = Array(image.height) { y ->
            DoubleArray(image.width) { x ->
                val rgb = image.getRGB(x, y)
                0.299 * (rgb shr 16 and 0xff) + 0.587 * (rgb shr 8 and 0xff) + 0.114 * (rgb and 0xff)
            }
        }
        val laplacians = ArrayList<Double>()
        for (y in 1 until image.height - 1) for (x in 1 until image.width - 1) {
            laplacians += grey[y - 1][x] + grey[y + 1][x] + grey[y][x - 1] + grey[y][x + 1] - 4 * grey[y][x]
        }
        if (laplacians.isEmpty()) return 0.0
        val mean = laplacians.average()
        return laplacians.sumOf { (it - mean) * (it - mean) } / laplacians.size
    }
}
