package com.brivofen.data.realdelay

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The production [ProxiedHttpFactory]: each session gets an OkHttp client routed through the local
 * HTTP proxy on the given loopback port, answering proxy challenges with Basic [ProxyCredentials],
 * and with its own connection pool. Call [ProxiedHttpSession.close] to drop a session's sockets.
 */
internal class OkHttpProxiedHttpFactory : ProxiedHttpFactory {

    // session clients are built from this base and share its dispatcher; retries and redirects are
    // off so a reported status/timeout is the one attempt made and a 3xx counts as an answer.
    private val base by lazy {
        OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = maxRequests })
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    override fun open(port: Int, credentials: ProxyCredentials): ProxiedHttpSession =
        Session(base, port, credentials)

    private class Session(base: OkHttpClient, port: Int, credentials: ProxyCredentials) :
        ProxiedHttpSession {

        // counts real (non-preemptive) proxy challenges to credentials already sent; once any
        // arrived, failures count as rejections.
        private val realChallenges = AtomicInteger()

        /** The Basic proxy credentials, sent when the proxy asks for them. */
        private val authorization = Credentials.basic(credentials.user, credentials.pass)

        private val client: OkHttpClient = base.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)))
            .proxyAuthenticator { _, response ->
                if (response.header(PROXY_AUTHENTICATE) != OKHTTP_PREEMPTIVE &&
                    response.request.header(PROXY_AUTHORIZATION) != null
                ) {
                    // Before opening a tunnel, OkHttp calls the authenticator preemptively with
                    // this marker header. That call is not a proxy challenge and is not counted.
                    // A first challenge answered with credentials is not counted either.
                    realChallenges.incrementAndGet()
                }
                // If the credentials were already sent and refused, the call ends instead of
                // retrying the same header forever.
                if (response.request.header(PROXY_AUTHORIZATION) != null) null else
                    response.request.newBuilder()
                        .header(PROXY_AUTHORIZATION, authorization)
                        .build()
            }
            // one idle connection kept alive for KEEP_ALIVE_SECONDS within a sequential sweep.
            .connectionPool(ConnectionPool(maxIdleConnections = 1, keepAliveDuration = KEEP_ALIVE_SECONDS, TimeUnit.SECONDS))
            .build()

        override suspend fun get(url: String, timeoutMs: Long): HttpProbe {
            // The call timeout covers the whole call, from connect to reading the response. When
            // it fires, the failure is an InterruptedIOException and is classed as TIMEOUT.
            val call = client.newCall(Request.Builder().url(url).build()).apply {
                timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
            }
            val started = TimeSource.Monotonic.markNow()
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // latency counts until the response headers arrive.
                        val ms = started.millis()
                        // use closes the unread body so the connection can go back to the
                        // single-slot pool.
                        continuation.resume(HttpProbe.Status(response.use { it.code }, ms))
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resume(HttpProbe.Error(kindOf(e), started.millis()))
                    }
                })
            }
        }

        override fun close() {
            // Only idle pooled sockets are closed, and the base client's shared dispatcher stays
            // in use by other sessions.
            client.connectionPool.evictAll()
        }

        /** Any refused credentials so far means a rejection; otherwise classify by exception type. */
        private fun kindOf(error: IOException): TransportKind = when {
            // Checked first because the count is never reset. After one refused challenge, every
            // later failure of this session is reported as a rejection, whatever its exception.
            realChallenges.get() > 0 -> TransportKind.PROXY_AUTH_REJECTED
            error is ConnectException -> TransportKind.PROXY_UNREACHABLE
            // This also matches SocketTimeoutException, a subclass.
            error is InterruptedIOException -> TransportKind.TIMEOUT
            else -> TransportKind.TRANSPORT
        }

        private fun TimeMark.millis(): Int =
            elapsedNow().inWholeMilliseconds.toInt()
    }

    private companion object {
        const val PROXY_AUTHORIZATION = "Proxy-Authorization"
        const val PROXY_AUTHENTICATE = "Proxy-Authenticate"
        const val OKHTTP_PREEMPTIVE = "OkHttp-Preemptive"
        // keep-alive reuse for the sequential sweep
        const val KEEP_ALIVE_SECONDS = 30L
    }
}
