/*
 * Builds a graph whose API and directory addresses are both dead and whose S3 bridge reads its
 * manifest from a StubBucket. The bucket signs that manifest with a newly generated key that is
 * not among the keys built into the code. A call must then fail with the dead domain's
 * ConnectException. The bridge's refusal is attached as a suppressed S3BridgeUnavailableException
 * with reason manifest_signature, and no request may reach the bucket.
 */
package com.brivofen.network

import com.brivofen.StartSettings
import com.brivofen.data.network.s3bridge.S3BridgeUnavailableException
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.stubs.bucket.StubBucket
import com.brivofen.testGraph
import io.ktor.client.request.post
import java.net.ConnectException
import java.net.ServerSocket
import java.security.SecureRandom
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/** The start's own bridge checks the manifest against the baked prod keys. */
class S3BridgeBakedKeyTest {
    private val backend = StubBackend().also { it.trustInThisProcess() }
    /**
     * The manifest key is generated afresh from SecureRandom, so it cannot match any key the
     * bridge checks against.
     */
    private val bucket = StubBucket(backend, Ed25519PrivateKeyParameters(SecureRandom()))

    @AfterTest
    fun stop() {
        bucket.close()
        backend.close()
    }

    @Test
    fun `a manifest signed by another key is refused and the call fails as the domain did`() = runBlocking {
        val deadApi = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        testGraph(
            StartSettings(apiBaseUrl = deadApi, directoryMirrors = deadApi, forwarders = "", s3BridgeManifestUrl = bucket.manifestUrl),
        ).use { graph ->
            assertNotNull(graph.s3BridgeTransport)
            // The caller sees the same exception as a plain dead domain would give; the bridge
            // failure is attached only as suppressed.
            val failure = assertFailsWith<ConnectException> { graph.publicClient.post(deadApi + "api/v1/devices/limit-cleanup") }
            assertEquals("manifest_signature", failure.suppressed.filterIsInstance<S3BridgeUnavailableException>().single().reason)
            // Zero bucket requests: the manifest was refused before any call went through the
            // bucket.
            assertEquals(0, bucket.requests.get())
        }
    }
}
