// Stand-in for the S3 bridge's bucket and the bridge service behind it, under /bucket/ on the
// backend stand-in's TLS listener: serves a manifest signed with the given Ed25519 key and offering
// upload tickets, takes the sealed requests the client PUTs at them, opens each one, calls the
// backend stand-in the way the bridge's far side does and leaves the sealed answer where the client
// polls.
package com.brivofen.stubs.bucket

import com.brivofen.data.network.s3bridge.S3BridgeEnvelope
import com.brivofen.data.network.s3bridge.S3BridgeManifests
import com.brivofen.data.network.s3bridge.S3BridgeOp
import com.brivofen.stubs.backend.StubBackend
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class StubBucket(
    private val backend: StubBackend,
    /** Signs the manifest; a client accepts it only with the matching public key under [KID]. */
    private val signingKey: Ed25519PrivateKeyParameters,
    private val env: String = "prod",
) : AutoCloseable {
    private val random = SecureRandom()
    private val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM256)
    /** The bridge's request key pair; the manifest publishes its public half. */
    private val requestKey = hpke.generatePrivateKey()
    private val workers = Executors.newCachedThreadPool()
    private val api = HttpClient.newHttpClient()
    /** Unused upload tickets (object key to expiry) and the personal ones among them. */
    private val tickets = ConcurrentHashMap<String, Long>()
    private val personal = ConcurrentHashMap.newKeySet<String>()
    /** Sealed answers by response name. */
    private val answers = ConcurrentHashMap<String, ByteArray>()
    private val seq = AtomicInteger()

    /** Pool tickets each manifest offers. */
    @Volatile var poolSize = 4
    /** Personal tickets handed back with each answer. */
    @Volatile var ticketsPerAnswer = 0
    /** Sealed requests taken, and those of them that came on a personal ticket. */
    val requests = AtomicInteger()
    val personalRequests = AtomicInteger()

    val baseUrl = "${checkNotNull(backend.forwarderUrl) { "the bucket needs the TLS listener" }}/bucket/"
    val manifestUrl = baseUrl + "bootstrap/manifest.json"

    init {
        backend.serveTls("/bucket/") { exchange -> exchange.use(::handle) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/bucket/")
        val reply: ByteArray? = when {
            exchange.requestMethod == "GET" && path == "bootstrap/manifest.json" -> manifest()
            exchange.requestMethod == "GET" && path.startsWith("r/") -> answers[path.removePrefix("r/")]
            exchange.requestMethod == "PUT" && path.startsWith("q/") -> {
                val sealed = exchange.requestBody.readBytes()
                // A ticket takes one object, before it expires.
                val exp = tickets.remove(path)
                if (exp == null || exp < now() || sealed.size != S3BridgeEnvelope.REQUEST_SIZE) {
                    // This refusal is a bare 403 with no body, unlike S3, which answers a refused
                    // request with an XML error document.
                    exchange.sendResponseHeaders(403, -1)
                    return
                }
                requests.incrementAndGet()
                if (personal.remove(path)) personalRequests.incrementAndGet()
                workers.execute { answer(sealed) }
                // An accepted PUT gets a bare 200 with no ETag header, unlike an S3 PutObject
                // answer, which carries one.
                ByteArray(0)
            }
            else -> null
        }
        // An unknown key, including a response name whose answer is not sealed yet, gets a bare
        // 404 with no body. S3 would answer a missing key with an XML NoSuchKey document.
        if (reply == null) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, if (reply.isEmpty()) -1 else reply.size.toLong())
        exchange.responseBody.write(reply)
    }

    /**
     * Each GET builds and signs a new manifest, with a higher seq and fresh pool tickets added to
     * the ticket map. An object in an S3 bucket instead answers the same stored bytes until it is
     * written again.
     */
    private fun manifest(): ByteArray {
        val now = now()
        val payload = buildJsonObject {
            put("v", 1)
            put("env", env)
            put("seq", seq.incrementAndGet())
            put("issued_at", now)
            put("expires_at", now + TICKET_SECONDS)
            put("server_time", now)
            put("request_size", S3BridgeEnvelope.REQUEST_SIZE)
            putJsonArray("keys") {
                addJsonObject {
                    put("key_id", 1)
                    put("kem", S3BridgeEnvelope.KEM_X25519_HKDF_SHA256)
                    put("kdf", S3BridgeEnvelope.KDF_HKDF_SHA256)
                    put("aead", S3BridgeEnvelope.AEAD_AES_256_GCM)
                    put("pk", b64(hpke.serializePublicKey(requestKey.public)))
                }
            }
            put("response_base", baseUrl + "r/")
            putJsonArray("tickets") { repeat(poolSize) { add(ticket(now, personal = false)) } }
            putJsonObject("poll") { put("initial_ms", 100); put("max_ms", 400); put("deadline_ms", 10_000) }
        }.toString().encodeToByteArray()
        val input = S3BridgeManifests.signingInput(payload)
        val signer = Ed25519Signer().apply { init(true, signingKey); update(input, 0, input.size) }
        return buildJsonObject {
            put("v", 1)
            put("kid", KID)
            put("payload", b64(payload))
            put("sig", b64(signer.generateSignature()))
        }.toString().encodeToByteArray()
    }

    private fun ticket(now: Long, personal: Boolean): JsonObject {
        val key = "q/" + ByteArray(16).also(random::nextBytes).toHexString()
        tickets[key] = now + TICKET_SECONDS
        if (personal) this.personal += key
        return buildJsonObject { put("key", key); put("url", baseUrl + key); put("exp", now + TICKET_SECONDS) }
    }

    /** The far side: opens the request object, calls the API, seals the answer under the response name. */
    private fun answer(sealed: ByteArray) {
        val header = sealed.copyOfRange(0, S3BridgeEnvelope.HEADER_LENGTH)
        val enc = sealed.copyOfRange(header.size, header.size + S3BridgeEnvelope.ENC_LENGTH)
        val info = S3BridgeEnvelope.requestInfo(header)
        val context = hpke.setupBaseR(enc, requestKey, info)
        val plaintext = context.open(ByteArray(0), sealed.copyOfRange(header.size + enc.size, sealed.size))
        val request = Json.parseToJsonElement(S3BridgeEnvelope.unpad(plaintext)!!.decodeToString()).jsonObject
        // The response labels are the request label's siblings.
        val label = info.decodeToString().substringBefore(" request")
        val secret = context.export("$label response".encodeToByteArray(), 32)
        val name = context.export("$label response name".encodeToByteArray(), 32).toHexString()
        val response = runCatching { upstream(request) }.getOrElse {
            buildJsonObject { put("kind", "bridge"); put("error", "UPSTREAM_UNAVAILABLE"); put("retry_after", 1) }
        }
        val json = buildJsonObject { put("v", 1); put("rid", request.getValue("rid")); response.forEach { (k, v) -> put(k, v) } }
        val bytes = json.toString().encodeToByteArray()
        answers[name] = seal(secret, enc, ByteBuffer.allocate(4 + bytes.size).putInt(bytes.size).put(bytes).array())
    }

    private fun upstream(request: JsonObject): JsonObject {
        fun JsonObject.text(name: String): String? = get(name)?.jsonPrimitive?.content
        val op = S3BridgeOp.entries.first { it.wireName == request.text("op") }
        val params = request["params"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content }
        val path = op.pathParams.fold(op.pathPattern) { p, name -> p.replace("{$name}", params.getValue(name)) }
        val query = params.filterKeys { it !in op.pathParams }.entries.joinToString("&") { "${it.key}=${it.value}" }
        val device = request.getValue("device").jsonObject
        val body = request["body"]?.toString()
        val call = HttpRequest.newBuilder(URI(backend.baseUrl.trimEnd('/') + path + if (query.isEmpty()) "" else "?$query"))
            .method(op.method.value, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
        listOf("X-Device-Id" to "id", "X-Device-Name" to "name", "X-Device-OS" to "os", "X-App-Version" to "app_version")
            .forEach { (header, field) -> device.text(field)?.takeIf { it.isNotEmpty() }?.let { call.header(header, it) } }
        request.text("token")?.let { call.header("Authorization", "Bearer $it") }
        request.text("idem")?.let { call.header("Idempotency-Key", it) }
        if (body != null) call.header("Content-Type", "application/json")
        val answer = api.send(call.build(), HttpResponse.BodyHandlers.ofString())
        return buildJsonObject {
            put("kind", "upstream")
            put("status", answer.statusCode())
            putJsonObject("headers") { answer.headers().firstValue("Retry-After").ifPresent { put("Retry-After", it) } }
            answer.body().takeIf { it.isNotBlank() }?.let { put("body", Json.parseToJsonElement(it)) }
            if (ticketsPerAnswer > 0) putJsonObject("tickets") {
                put("response_base", baseUrl + "r/")
                putJsonArray("items") { repeat(ticketsPerAnswer) { add(ticket(now(), personal = true)) } }
            }
        }
    }

    /** AES-256-GCM under a key and nonce drawn from the request's response secret and a fresh nonce. */
    private fun seal(secret: ByteArray, enc: ByteArray, plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(S3BridgeEnvelope.RESPONSE_NONCE_LENGTH).also(random::nextBytes)
        val prk = HKDFBytesGenerator(SHA256Digest()).extractPRK(enc + nonce, secret)
        fun expand(info: String, length: Int) = ByteArray(length).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters.skipExtractParameters(prk, info.encodeToByteArray())) }
                .generateBytes(it, 0, length)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(expand("key", 32), "AES"), GCMParameterSpec(128, expand("nonce", 12)))
        return nonce + cipher.doFinal(plaintext)
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun b64(bytes: ByteArray) = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(bytes)

    override fun close() {
        workers.shutdownNow()
    }

    companion object {
        const val KID = "m1"
        private const val TICKET_SECONDS = 600L
    }
}

/**
 * Runs the backend stand-in (ports 8787, TLS 8788) with the bucket on its TLS listener, signing the
 * manifest with a key made here: the start's baked manifest keys refuse it.
 */
fun main() {
    val backend = StubBackend(port = 8787, tlsPort = 8788, tlsDir = File("target/stub-tls"))
    val bucket = StubBucket(backend, Ed25519PrivateKeyParameters(SecureRandom()))
    println("backend stand-in on ${backend.baseUrl}, bucket manifest at ${bucket.manifestUrl}")
    println("clients trust it with -Djavax.net.ssl.trustStore=${backend.trustStore.absolutePath} " +
        "-Djavax.net.ssl.trustStorePassword=${StubBackend.PASSWORD}")
    Thread.currentThread().join()
}
