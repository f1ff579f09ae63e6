package com.brivofen.data.network.probe

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Open so subclasses can override [prepare] to configure the socket before
 * the connect is timed.
 */
open class JvmLatencyProbe : LatencyProbe {

    override suspend fun measureLatencyMs(host: String, port: Int, timeoutMs: Long): Int? =
        withContext(Dispatchers.IO) {
            // Created outside runCatching so that the finally block and the cancellation handler
            // close the same socket.
            val socket = Socket()
            // connect(timeoutMs) bounds a black-holed route on its own; this
            // additionally makes cancellation interrupt the in-flight connect
            // rather than wait it out.
            @OptIn(InternalCoroutinesApi::class)
            val handle = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) {
                runCatching { socket.close() }
            }
            try {
                runCatching {
                    prepare(socket, timeoutMs)
                    // Marked after prepare, so time spent in the hook is not counted.
                    val mark = TimeSource.Monotonic.markNow()
                    // IllegalArgumentException here (port out of range, or a timeout that wraps
                    // negative in toInt) reads as null. Other non-IO failures, including
                    // cancellation, are rethrown.
                    socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
                    mark.elapsedNow().inWholeMilliseconds.toInt()
                }.getOrElse { failure ->
                    when (failure) {
                        is IOException, is IllegalArgumentException -> null
                        else -> throw failure
                    }
                }
            } finally {
                handle?.dispose()
                runCatching { socket.close() }
            }
        }

    /**
     * Hook for subclasses to configure the socket before connect.
     * No-op by default.
     */
    protected open fun prepare(socket: Socket, timeoutMs: Long) = Unit
}
