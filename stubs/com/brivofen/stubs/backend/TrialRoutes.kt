// Stand-in for the backend's trial endpoint `api/v1/billing/trial`: GET reads the caller's trial
// offer and record, POST starts the trial. One trial per account, and one per device hash when the
// client sends one; a second start is refused.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class TrialRoutes : StubArea {
    class Trial(val startedAt: Instant, val endsAt: Instant)

    @Volatile
    var days = 3

    private val trials = ConcurrentHashMap<Long, Trial>()
    private val deviceHashes = ConcurrentHashMap<String, Long>()

    /** The account's trial while it runs, else null. */
    fun running(account: Long): Trial? = trials[account]?.takeIf { it.endsAt.isAfter(Instant.now()) }

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/billing/trial", authenticated = true) { call ->
            StubReply.json(buildJsonObject { put("data", stateOf(call.account!!.id)) })
        }
        router.post("api/v1/billing/trial", authenticated = true) { call ->
            val account = call.account!!.id
            val hash = (call.json()["android_id_hash"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            synchronized(trials) {
                if (trials.containsKey(account)) {
                    return@post StubReply.error(409, "TRIAL_ALREADY_USED", "A trial was already used")
                }
                if (hash != null && deviceHashes[hash].let { it != null && it != account }) {
                    return@post StubReply.error(409, "TRIAL_DEVICE_USED", "This device already used a trial")
                }
                val now = Instant.now()
                trials[account] = Trial(now, now.plusSeconds(days * 86_400L))
                if (hash != null) deviceHashes[hash] = account
            }
            StubReply.json(buildJsonObject { put("data", stateOf(account)) }, status = 201)
        }
    }

    private fun stateOf(account: Long): JsonObject = buildJsonObject {
        val trial = trials[account]
        val running = trial != null && trial.endsAt.isAfter(Instant.now())
        put("enabled", true)
        put("days", days)
        put("eligible", trial == null)
        if (trial != null) put("ineligible_reason", if (running) "trial_active" else "already_used")
        if (trial != null) {
            put("trial", buildJsonObject {
                put("status", if (running) "active" else "ended")
                put("started_at", trial.startedAt.toString())
                put("ends_at", trial.endsAt.toString())
            })
        }
    }
}
