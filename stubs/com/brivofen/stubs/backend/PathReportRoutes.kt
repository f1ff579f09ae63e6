// Stand-in for the backend's path-report intake (`POST api/v1/paths/report`): keeps the reports
// and answers 429 with a Retry-After once an account sends more than [limitPerMinute] a minute.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class PathReportRoutes : StubArea {
    @Volatile
    var limitPerMinute = 30

    /** Accepted reports, as sent. */
    val reports = CopyOnWriteArrayList<String>()

    /** Every report that reached the intake, accepted or refused. */
    val received = AtomicInteger()

    private val accepted = mutableMapOf<Long, ArrayDeque<Long>>()

    override fun register(router: StubRouter, backend: StubBackend) {
        router.post("api/v1/paths/report", authenticated = true) { call ->
            received.incrementAndGet()
            val episode = call.json()["episode_id"]?.jsonPrimitive?.content
                ?: return@post StubReply.error(422, "VALIDATION_ERROR", "episode_id is required")
            val now = System.currentTimeMillis()
            val waitSeconds = synchronized(accepted) {
                val window = accepted.getOrPut(call.account!!.id) { ArrayDeque() }
                while (window.isNotEmpty() && now - window.first() >= WINDOW_MS) window.removeFirst()
                if (window.size >= limitPerMinute) (WINDOW_MS - (now - window.first()) + 999) / 1000
                else null.also { window.addLast(now) }
            }
            if (waitSeconds != null) {
                return@post StubReply.error(429, "RATE_LIMITED", "Too many path reports", mapOf("Retry-After" to "$waitSeconds"))
            }
            reports += call.body
            StubReply.json(buildJsonObject { put("success", true); put("episode_id", episode) }, status = 202)
        }
    }

    private companion object {
        const val WINDOW_MS = 60_000L
    }
}
