// Stand-in for the backend's referral program (`GET api/v1/billing/referrals/me`,
// `POST api/v1/billing/referrals/claim`): every account gets a code on first sight; a claim of
// another account's code attributes the claimer once and credits the referrer's stats and history.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class ReferralRoutes : StubArea {
    /** One reward row: the plan, its period, and the days each side is credited. */
    class Reward(val planId: String, val planName: String, val periodDays: Int, val referrerDays: Int, val refereeDays: Int)

    val rewards = listOf(Reward("month", "1 month", 30, 7, 7), Reward("year", "1 year", 365, 30, 14))

    @Volatile
    var yearCap = 90

    /** Claims that reached the endpoint. */
    val claimsReceived = AtomicInteger()

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<Long, String>()
    /** Claimer → referrer. */
    private val referrerOf = ConcurrentHashMap<Long, Long>()
    /** Referrer → the days credited, one entry per attributed claim. */
    private val credits = ConcurrentHashMap<Long, MutableList<Pair<LocalDate, Int>>>()

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/billing/referrals/me", authenticated = true) { call ->
            val id = call.account!!.id
            val code = codeOf(id)
            val credited = credits[id].orEmpty()
            val thisYear = credited.filter { it.first.year == LocalDate.now().year }.sumOf { it.second }
            StubReply.json(buildJsonObject {
                putJsonObject("data") {
                    put("enabled", true)
                    put("can_invite", true)
                    put("code", code)
                    put("code_display", code.chunked(4).joinToString("-"))
                    // Shown and shared, never fetched: the invite hosts the client accepts.
                    putJsonObject("links") { put("play", "$PLAY_LINK$code"); put("web", "$WEB_LINK$code") }
                    putJsonArray("rewards") {
                        rewards.forEach {
                            addJsonObject {
                                put("plan_id", it.planId); put("plan_name", it.planName); put("period_days", it.periodDays)
                                put("referrer_days", it.referrerDays); put("referee_days", it.refereeDays)
                            }
                        }
                    }
                    putJsonObject("stats") {
                        put("attributed", credited.size); put("paid", 0)
                        put("days_total", credited.sumOf { it.second }); put("days_this_year", thisYear)
                        put("year_cap", yearCap); put("year_cap_remaining", (yearCap - thisYear).coerceAtLeast(0))
                    }
                    putJsonArray("history") {
                        credited.forEach { (date, days) -> addJsonObject { put("date", date.toString()); put("kind", "grant"); put("days", days) } }
                    }
                    putJsonObject("invited") {
                        val attributed = referrerOf.containsKey(id)
                        put("can_claim", !attributed); put("attributed", attributed); put("bonus_available", attributed)
                    }
                }
            })
        }
        router.post("api/v1/billing/referrals/claim", authenticated = true) { call ->
            claimsReceived.incrementAndGet()
            val id = call.account!!.id
            val code = call.json()["code"]?.jsonPrimitive?.content.orEmpty()
            if (code.length != 8 || code.any { it !in ALPHABET }) {
                return@post StubReply.error(422, "REFERRAL_CODE_INVALID", "Malformed referral code")
            }
            val referrer = codes.entries.firstOrNull { it.value == code }?.key
                ?: return@post StubReply.error(404, "REFERRAL_CODE_NOT_FOUND", "No such referral code")
            if (referrer == id) return@post StubReply.error(409, "REFERRAL_SELF", "Own referral code")
            val earlier = referrerOf.putIfAbsent(id, referrer)
            when (earlier) {
                null -> credits.computeIfAbsent(referrer) { CopyOnWriteArrayList() }
                    .add(LocalDate.now() to rewards.first().referrerDays)
                referrer -> Unit
                else -> return@post StubReply.error(409, "REFERRAL_ALREADY_ATTRIBUTED", "Already attributed")
            }
            // 201 for the claim that attributed, 200 when it repeats that claim.
            StubReply.json(claimAnswer(), status = if (earlier == null) 201 else 200)
        }
    }

    private fun claimAnswer(): JsonObject = buildJsonObject {
        putJsonObject("data") {
            put("attributed", true)
            putJsonArray("bonus_by_plan") {
                rewards.forEach { addJsonObject { put("plan_id", it.planId); put("plan_name", it.planName); put("days", it.refereeDays) } }
            }
        }
    }

    private fun codeOf(account: Long): String = codes.computeIfAbsent(account) {
        var code: String
        do code = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        while (codes.containsValue(code))
        code
    }

    private companion object {
        const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        const val WEB_LINK = "https://invite-host.example/r/"
        const val PLAY_LINK = "https://play.google.com/store/apps/details?id=com.brivofen&referrer=ref%3D"
    }
}
