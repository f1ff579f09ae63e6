package com.brivofen.network

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.network.s3bridge.S3BridgeConfig
import com.brivofen.data.network.s3bridge.S3BridgeUnavailableException
import com.brivofen.data.network.s3bridge.TRANSPORT_HEADER
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.stubs.bucket.StubBucket
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/** J45: with the API unreachable, API calls go through the bucket to the backend. */
class S3BridgeTest {
    // One certificate for the whole class: the process trusts the first one it is given.
    private val backend = StubBackend(tlsDir = tlsDir).also { it.trustInThisProcess() }
    /** The manifest key pair of these tests' bucket; the code's baked keys are not its. */
    private val manifestKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val bucket = StubBucket(backend, manifestKey)
    private val deadApi = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
    private val settings = StartSettings(
        dataHome = Files.createTempDirectory("brivofen-test").toString(),
        apiBaseUrl = deadApi, directoryMirrors = deadApi, forwarders = "",
    )

    @AfterTest
    fun stop() {
        bucket.close()
        backend.close()
    }

    private companion object {
        val tlsDir: File = Files.createTempDirectory("stub-tls").toFile()
    }

    private fun bridgeConfig() =
        S3BridgeConfig("prod", bucket.manifestUrl, mapOf(StubBucket.KID to manifestKey.generatePublicKey().encoded))

    private suspend fun AppGraph.signUp() = publicClient.post(deadApi + "api/v1/auth/account") {
        header("Idempotency-Key", "A".repeat(43))
        contentType(ContentType.Application.Json)
        setBody("""{"device_id":"d1"}""")
    }

    @Test
    fun `a call to the unreachable API is answered through the bucket`() = runBlocking {
        AppGraph(settings, s3Bridge = bridgeConfig()).use { graph ->
            val answer = graph.signUp()
            assertEquals("s3-bridge", answer.headers[TRANSPORT_HEADER])
            assertEquals(1, bucket.requests.get())
        }
    }

    @Test
    fun `tickets handed back with an answer carry the next call ahead of the pool`() = runBlocking {
        bucket.ticketsPerAnswer = 2
        AppGraph(settings, s3Bridge = bridgeConfig()).use { graph ->
            graph.signUp()
            graph.signUp()
            assertEquals(2, bucket.requests.get())
            assertEquals(1, bucket.personalRequests.get())
        }
    }

    @Test
    fun `the start's bridge refuses a manifest not signed by the baked key`() = runBlocking {
        AppGraph(settings.copy(s3BridgeManifestUrl = bucket.manifestUrl)).use { graph ->
            assertNotNull(graph.s3BridgeTransport)
            val failure = assertFails { graph.signUp() }
            val refusal = failure.suppressed.filterIsInstance<S3BridgeUnavailableException>().single()
            assertEquals("manifest_signature", refusal.reason)
            assertEquals(0, bucket.requests.get())
        }
    }
}
