/*
 * Turns the panel's whitelist pack and purchase payloads into domain values, quietly dropping rows
 * that fail to decode or validate, and keeps a pending purchase record through checkout. A pending
 * row is built from a chosen pack and payment option, re-keyed when the payment route changes,
 * merged with each checkout outcome, and finally aged against its provider's resume window. Every
 * step returns a copy, so callers must store the returned row.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.CheckoutOutcome
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.linkIsShortLivedFor
import com.brivofen.data.billing.resumeWindowFor
import com.brivofen.data.billing.toDomain
import com.brivofen.data.network.networkJson
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal fun WhitelistPacksDto.toDomain(): WhitelistPackCatalogue = WhitelistPackCatalogue(
    enabled = enabled,
    eligible = eligible,
    packs = decodeRows(packs, WhitelistPackDto.serializer()).mapNotNull { it.toDomain() },
)

private fun WhitelistPackDto.toDomain(): WhitelistPack? {
    // The kind is trimmed and lowercased before matching a wire value, so " Mobile " would match a
    // wire value of "mobile"; an unknown kind returns null, and the mapNotNull above drops the
    // pack.
    val packKind = WhitelistPackKind.entries.firstOrNull {
        it.wire == kind.trim().lowercase()
    } ?: return null
    // A pack whose price is zero, negative or has a blank currency is dropped rather than shown as
    // free.
    val priceMoney = price.toDomain().takeIf { it.amountMinor > 0 && it.currency.isNotBlank() } ?: return null
    // The id is tested for blankness before trimming, so an id of only spaces is rejected here.
    if (id.isBlank() || bytes <= 0) return null
    return WhitelistPack(
        id = id.trim(),
        code = code.trim(),
        kind = packKind,
        bytes = bytes,
        price = priceMoney,
        savingsPercent = savingsPercent.coerceIn(0, MAX_SAVINGS_PERCENT),
    )
}

/**
 * Upper bound for savingsPercent: 150 becomes 99 and -5 becomes 0.
 */
private const val MAX_SAVINGS_PERCENT = 99

/**
 * Matches the invoice id exactly, with no trimming; when several purchases share the id, only the
 * first is used, and null comes back when none matches.
 */
internal fun WhitelistPurchasesDto.statusOf(invoiceId: String): WhitelistPurchaseStatus? =
    decodeRows(purchases, WhitelistPurchaseDto.serializer())
        .firstOrNull { it.invoiceId == invoiceId }
        ?.let { WhitelistPurchaseStatus.fromWire(it.status) }

/** Decodes each row of a JSON array leniently, skipping rows that fail to decode. */
private fun <T> decodeRows(rows: JsonElement?, serializer: KSerializer<T>): List<T> {
    // Anything other than a JSON array, such as null or an object, yields an empty list instead of
    // an error.
    val array = rows as? JsonArray ?: return emptyList()
    // runCatching keeps one malformed row from failing the whole list; that row is simply omitted.
    return array.mapNotNull { runCatching { networkJson.decodeFromJsonElement(serializer, it) }.getOrNull() }
}

/** Build the durable pending record from the chosen pack + contact + payment method. */
fun newPendingWhitelistPack(pack: WhitelistPack, contact: String?, option: PaymentOption) =
    PendingWhitelistPack(
        packId = pack.id,
        idempotencyKey = Uuid.random().toString(),
        kind = pack.kind.wire,
        bytes = pack.bytes,
        buyerEmail = contact,
        provider = option.providerWire,
        paymentMethod = option.methodWire,
        createdAtEpochSeconds = Clock.System.now().epochSeconds,
    )

/**
 * Re-key this pending row for a (possibly different) provider/method: a new [idempotencyKey],
 * a fresh [createdAtEpochSeconds], and the issued invoice, link and issue time cleared.
 * [provider]/[paymentMethod] may be given explicitly or carried over (`this.provider`).
 */
fun PendingWhitelistPack.rekeyed(
    provider: String? = this.provider,
    method: String? = this.paymentMethod,
): PendingWhitelistPack = copy(
    idempotencyKey = Uuid.random().toString(),
    provider = provider,
    paymentMethod = method,
    createdAtEpochSeconds = Clock.System.now().epochSeconds,
    invoiceId = null,
    paymentUrl = null,
    issuedAtEpochSeconds = null,
)

/**
 * Merge a [CheckoutOutcome] from the panel into the pending row. [issuedAtEpochSeconds]
 * is stamped only when the panel reports a new invoice, and is otherwise preserved
 * (falling back to [createdAtEpochSeconds]).
 */
fun PendingWhitelistPack.issuedWith(outcome: CheckoutOutcome): PendingWhitelistPack {
    // Blank invoice ids and links from the outcome are stored as null, so reachedGateway stays
    // false for them.
    val newInvoice = outcome.newInvoice
    return copy(
        invoiceId = outcome.invoiceId.ifBlank { null },
        paymentUrl = outcome.paymentUrl.ifBlank { null },
        issuedAtEpochSeconds = if (newInvoice) {
            // Only a freshly issued invoice restarts the clock that ageSeconds and
            // linkIsDeadForGood measure.
            Clock.System.now().epochSeconds
        } else {
            // A reused invoice keeps its earlier stamp; a row never stamped falls back to its
            // creation time, and that value is then stored.
            issuedAtEpochSeconds ?: createdAtEpochSeconds
        },
    )
}

/** True once the panel has issued an invoice id or a payment link. */
val PendingWhitelistPack.reachedGateway: Boolean get() = invoiceId != null || paymentUrl != null

/** The recovered-link window for THIS pack's provider (see [com.brivofen.data.billing.resumeWindowFor]). */
val PendingWhitelistPack.resumeWindow: Duration get() = resumeWindowFor(provider)

/** Whether the issued link is fast-dying ([com.brivofen.data.billing.linkIsShortLivedFor]). */
val PendingWhitelistPack.linkIsShortLived: Boolean get() = linkIsShortLivedFor(provider)

/** Whole seconds since the link was issued (or, before issuance, since creation). */
fun PendingWhitelistPack.ageSeconds(): Long {
    // With createdAt 1000, no issue time and now at 1300, the age is 300 seconds.
    val anchor = issuedAtEpochSeconds ?: createdAtEpochSeconds
    return Clock.System.now().epochSeconds - anchor
}

/** Whether this row was issued with `option`'s exact (provider, method) pair. */
fun PendingWhitelistPack.sentAs(option: PaymentOption): Boolean =
    provider == option.providerWire && paymentMethod == option.methodWire

/**
 * True when a [reachedGateway] link that is not short-lived was issued longer ago
 * than its [resumeWindow].
 */
val PendingWhitelistPack.linkIsDeadForGood: Boolean
    get() = reachedGateway && !linkIsShortLived &&
        (issuedAtEpochSeconds != null && ageSeconds() > resumeWindow.inWholeSeconds)

/** The checkout request for this pending row. */
fun PendingWhitelistPack.toRequest() =
    WhitelistCheckoutRequest(packId, buyerEmail, provider, paymentMethod)
