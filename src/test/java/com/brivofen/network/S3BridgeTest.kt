/*
 * Runs real account calls while the API address is dead, so they can only reach the backend
 * through the StubBucket's S3 bridge. Unlike the baked-key test, the S3BridgeConfig here trusts
 * this bucket's own manifest key under StubBucket.KID, so the manifest is accepted. One graph,
 * bucket and backend are shared by both tests and closed in AfterAll. The tests compare bucket
 * request counters before and after account calls.
 */
package com.brivofen.network

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.network.s3bridge.S3BridgeConfig
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.stubs.bucket.StubBucket
import java.net.ServerSocket
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** With the API unreachable, API calls go through the bucket to the backend and back. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class S3BridgeTest {
    private val backend = StubBackend().also { it.trustInThisProcess() }
    /** The manifest key pair of this bucket; the code's baked keys are not its. */
    private val manifestKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val bucket = StubBucket(backend, manifestKey)
    /**
     * A port is taken and released at once, so this address has no listener and the direct API
     * path always fails.
     */
    private val deadApi = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
    private val graph = AppGraph(
        StartSettings(
            dataHome = Files.createTempDirectory("s3bridge").toString(),
            apiBaseUrl = deadApi, directoryMirrors = deadApi, forwarders = "",
        ),
        s3Bridge = S3BridgeConfig("prod", bucket.manifestUrl, mapOf(StubBucket.KID to manifestKey.generatePublicKey().encoded)),
    )
    private val auth = graph.authRepository

    @AfterAll
    fun stop() {
        // The graph is closed before the bucket and backend it talks to.
        graph.close()
        bucket.close()
        backend.close()
    }

    @Test
    fun `sign-up and profile reach the backend through the bucket`() = runBlocking {
        val before = bucket.requests.get()
        val created = auth.createAccountNumberAccount().getOrThrow()
        auth.completeAccountCreation(created).getOrThrow()
        assertTrue(auth.isLoggedIn.value)
        // The profile fetched through the bridge must carry the last four digits of the account
        // number just created.
        assertEquals(created.accountNumber.takeLast(4), auth.getUserProfile().getOrThrow().accountNumberLast4)
        // Work the sign-in sets going (the App Store config read) may go through the bucket as well.
        assertTrue(bucket.requests.get() - before >= 2)
    }

    @Test
    fun `tickets handed back with an answer carry the next call ahead of the pool`() = runBlocking {
        // Every answer now hands back two tickets, which the client can use for personal requests.
        bucket.ticketsPerAnswer = 2
        val personal = bucket.personalRequests.get()
        auth.createAccountNumberAccount().getOrThrow()
        auth.createAccountNumberAccount().getOrThrow()
        // Across two calls the personal counter rises by one: the first call's answer supplies the
        // tickets and the second call uses one.
        assertEquals(1, bucket.personalRequests.get() - personal)
    }
}
