// Stand-in for the backend's Google Play endpoints: `GET api/v1/billing/google-play/config` hands
// out the product, its plans and the caller's obfuscated account id; `POST …/purchases` checks a
// purchase token against what the Play stand-in sold ([StubPlayStore]) and answers with the sale's
// state. An unpaid sale answers pending and grants nothing; a paid one is acknowledged with Play
// and entitles the account until its expiry.
package com.brivofen.stubs.backend

import com.brivofen.stubs.store.StubPlayStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GooglePlayRoutes : StubArea {
    class Plan(val planId: String, val planName: String, val basePlanId: String, val periodDays: Int)

    val productId = "premium"
    val plans = listOf(Plan("premium_month", "Premium, 1 month", "monthly", 30), Plan("premium_year", "Premium, 1 year", "yearly", 365))

    /** Every purchase token handed to the backend, in order. */
    val received = CopyOnWriteArrayList<String>()

    /** The expiry of the latest entitled verdict, by account. */
    private val entitledUntil = ConcurrentHashMap<Long, Instant>()

    /** Whether an entitled verdict still covers the account. */
    fun isEntitled(accountId: Long): Boolean = entitledUntil[accountId]?.isAfter(Instant.now()) == true

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/billing/google-play/config", authenticated = true) { call ->
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("enabled", true)
                    put("package_name", "com.brivofen.app")
                    put("product_id", productId)
                    put("obfuscated_account_id", obfuscatedId(call.account!!.id))
                    put("plans", buildJsonArray {
                        plans.forEach {
                            add(buildJsonObject {
                                put("plan_id", it.planId); put("plan_name", it.planName)
                                put("base_plan_id", it.basePlanId); put("period_days", it.periodDays)
                            })
                        }
                    })
                })
            })
        }
        router.post("api/v1/billing/google-play/purchases", authenticated = true) { call ->
            val token = call.json()["purchase_token"]?.jsonPrimitive?.content.orEmpty()
            received += token
            val sale = StubPlayStore.sale(token)
                ?: return@post StubReply.error(422, "GOOGLE_PLAY_TOKEN_INVALID", "Unknown purchase token")
            if (sale.accountId != obfuscatedId(call.account!!.id)) {
                return@post StubReply.error(409, "GOOGLE_PLAY_OTHER_ACCOUNT", "The purchase belongs to another account")
            }
            val plan = plans.find { it.basePlanId == sale.basePlanId }
            if (sale.productId != productId || plan == null) {
                return@post StubReply.error(422, "GOOGLE_PLAY_UNKNOWN_PRODUCT", "Unknown product")
            }
            val expiry = Instant.now().plusSeconds(plan.periodDays * 86_400L)
            if (sale.paid) {
                sale.acknowledged = true
                entitledUntil[call.account.id] = expiry
            }
            StubReply.json(buildJsonObject { put("data", purchaseOf(sale, plan, expiry)) })
        }
    }

    private fun purchaseOf(sale: StubPlayStore.Sale, plan: Plan, expiry: Instant): JsonObject = buildJsonObject {
        val paid = sale.paid
        put("state", if (paid) "active" else "pending")
        put("entitled", paid)
        put("auto_renew", paid)
        if (paid) put("expiry_time", expiry.toString())
        put("plan_name", plan.planName)
        put("base_plan_id", plan.basePlanId)
        put("acknowledged", paid)
    }

    /** The account id the store sees: a digest, never the account itself. */
    fun obfuscatedId(accountId: Long): String =
        MessageDigest.getInstance("SHA-256").digest("play:$accountId".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
}
