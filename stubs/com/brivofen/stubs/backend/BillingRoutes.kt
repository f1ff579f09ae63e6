// Stand-in for the backend's billing endpoints: the plan catalogue, the account's subscription and
// history, and web checkout with its Idempotency-Key rules. A checkout answers an invoice and a
// payment page on this stand-in (`pay/{invoice}`); that page takes no payment, so every invoice
// stays unpaid and a subscription read answers only a running trial (origin "trial"), or else
// "no subscription". Only test code may report an invoice paid ([markPaid]).
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BillingRoutes : StubArea {
    class Plan(val id: String, val slug: String, val name: String, val tier: String, val periodDays: Int, val amountMinor: Long)

    private class Invoice(val id: String, val accountId: Long, val plan: Plan, val body: JsonObject, var paidAtSeconds: Long? = null)

    /** The catalogue; a plan at 0 is the free tier, which the client does not list. */
    val plans = listOf(
        Plan("0b9f6c52-0000-4000-8000-000000000001", "free", "Free", "free", 0, 0),
        Plan("0b9f6c52-0000-4000-8000-000000000030", "premium_30", "Premium, 30 days", "premium", 30, 29900),
        Plan("0b9f6c52-0000-4000-8000-000000000365", "premium_365", "Premium, 365 days", "premium", 365, 249900),
    )

    /** Payment rails this stand-in offers: provider to its methods; "wata" takes no method. */
    val rails = ConcurrentHashMap(mapOf("wata" to setOf<String>(), "platega" to setOf("sbp")))

    private val invoices = ConcurrentHashMap<String, Invoice>()
    private val byKey = ConcurrentHashMap<String, String>()

    /** Tests only: the provider reports [invoiceId] paid now. */
    fun markPaid(invoiceId: String) {
        invoices.getValue(invoiceId).paidAtSeconds = System.currentTimeMillis() / 1000
    }

    /** Whether a paid invoice of the account still covers today. */
    fun isPaid(accountId: Long): Boolean = invoices.values.any {
        it.accountId == accountId && (it.paidAtSeconds ?: return@any false) + it.plan.periodDays * DAY > System.currentTimeMillis() / 1000
    }

    /** The account's invoices, newest last. */
    fun invoicesOf(accountId: Long): List<String> = invoices.values.filter { it.accountId == accountId }.map { it.id }

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/billing/plans") {
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject { put("plans", buildJsonArray { plans.forEach { add(planJson(it)) } }) })
            })
        }
        router.get("api/v1/billing/subscription", authenticated = true) { call ->
            val paid = invoices.values.filter { it.accountId == call.account!!.id && it.paidAtSeconds != null }
                .sortedBy { it.paidAtSeconds }
            // A running trial is the subscription until it ends, unless a paid invoice covers today.
            val trial = backend.area<TrialRoutes>().running(call.account!!.id)?.takeUnless { isPaid(call.account.id) }
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("subscription", trial?.let(::trialJson) ?: paid.lastOrNull()?.let(::subscriptionJson) ?: JsonNull)
                    put("billing_history", buildJsonArray {
                        paid.forEach { add(buildJsonObject {
                            put("date", it.paidAtSeconds); put("status", "paid"); put("currency", "RUB")
                            put("amount_minor", it.plan.amountMinor); put("amount_decimal", decimal(it.plan.amountMinor))
                        }) }
                    })
                })
            })
        }
        router.post("api/v1/billing/checkout", authenticated = true) { call ->
            val key = call.header("Idempotency-Key")
                ?: return@post StubReply.error(400, "VALIDATION_ERROR", "Idempotency-Key is required")
            val body = call.json()
            val planId = body.string("plan_id") ?: return@post StubReply.error(400, "PLAN_REQUIRED", "Plan is required")
            val plan = plans.firstOrNull { (it.id == planId || it.slug == planId) && it.amountMinor > 0 }
                ?: return@post StubReply.error(400, "INVALID_BODY", "Unknown plan")
            val provider = body.string("provider")
            val method = body.string("payment_method")
            val methods = rails[provider ?: "wata"]
                ?: return@post StubReply.error(400, "INVALID_PROVIDER", "Payment provider is not available")
            if (method != null && method !in methods) {
                return@post StubReply.error(400, "INVALID_PAYMENT_METHOD", "Payment method is not available")
            }
            // The key names one invoice for one account and one body; a repeat answers that invoice.
            byKey["${call.account!!.id}/$key"]?.let { invoices.getValue(it) }?.let { held ->
                return@post if (held.body == body) StubReply.json(checkoutJson(call, held))
                else StubReply.error(409, "IDEMPOTENCY_CONFLICT", "Idempotency key reused with a different body")
            }
            val invoice = Invoice(UUID.randomUUID().toString(), call.account.id, plan, body)
            invoices[invoice.id] = invoice
            byKey["${call.account.id}/$key"] = invoice.id
            StubReply.json(checkoutJson(call, invoice), status = 201)
        }
        // The payment page a checkout links to. It shows the invoice; no payment can be made here.
        router.get("pay/{invoice}") { call ->
            val invoice = invoices[call.params["invoice"]] ?: return@get StubReply.error(404, "NOT_FOUND", "No such invoice")
            StubReply.json(buildJsonObject {
                put("invoice_id", invoice.id); put("amount_decimal", decimal(invoice.plan.amountMinor))
                put("status", if (invoice.paidAtSeconds == null) "pending" else "paid")
            })
        }
    }

    private fun checkoutJson(call: StubCall, invoice: Invoice) = buildJsonObject {
        put("data", buildJsonObject {
            put("invoice_id", invoice.id)
            put("status", if (invoice.paidAtSeconds == null) "pending" else "active")
            put("payment_url", "http://${call.header("Host")}/pay/${invoice.id}")
        })
    }

    private fun subscriptionJson(last: Invoice): JsonElement {
        val until = last.paidAtSeconds!! + last.plan.periodDays * DAY
        val now = System.currentTimeMillis() / 1000
        return buildJsonObject {
            put("status", if (until > now) "active" else "expired"); put("plan_name", last.plan.name)
            put("purchase_date", last.paidAtSeconds); put("current_period_end", until); put("premium_until", until)
            put("days_remaining", ((until - now).coerceAtLeast(0) / DAY).toInt()); put("period_days", last.plan.periodDays)
            put("is_premium_active", until > now); put("auto_renew", false); put("cancel_at_period_end", false)
            put("price", priceJson(last.plan.amountMinor)); put("display_origin", "payment")
        }
    }

    /** A running trial as the subscription row the client reads as one (display origin "trial"). */
    private fun trialJson(trial: TrialRoutes.Trial): JsonElement {
        val since = trial.startedAt.epochSecond
        val until = trial.endsAt.epochSecond
        return buildJsonObject {
            put("status", "active"); put("plan_name", "Trial")
            put("purchase_date", since); put("current_period_end", until); put("premium_until", until)
            put("days_remaining", ((until - System.currentTimeMillis() / 1000) / DAY).toInt()); put("period_days", ((until - since) / DAY).toInt())
            put("is_premium_active", true); put("auto_renew", false); put("cancel_at_period_end", false)
            put("price", priceJson(0)); put("display_origin", "trial")
        }
    }

    private fun planJson(p: Plan) = buildJsonObject {
        put("id", p.id); put("plan_id", p.slug); put("name", p.name); put("tier", p.tier)
        put("period_days", p.periodDays); put("price", priceJson(p.amountMinor))
    }

    private fun priceJson(minor: Long) = buildJsonObject {
        put("currency", "RUB"); put("amount_minor", minor); put("amount_decimal", decimal(minor))
    }

    private fun decimal(minor: Long) = "%d.%02d".format(minor / 100, minor % 100)

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val DAY = 86_400L
    }
}
