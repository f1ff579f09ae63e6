/*
 * Turns HTTP answers from a WhitelistPackApi into typed results for three calls: the pack
 * catalogue, the checkout post and the purchase status lookup. Each call turns every failure into
 * CatalogueRead.Failed or Result.failure, but rethrows CancellationException so coroutine
 * cancellation still propagates. Non-success statuses become errors through ErrorMapper. postOnce
 * then remaps some of those errors before post decides whether to retry. The object keeps no state
 * between calls.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.billing.BillingCheckoutResponse
import com.brivofen.data.billing.CheckoutOutcome
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * The whitelist pack wire calls: catalogue read, checkout post and purchase
 * status read.
 */
internal object WhitelistPackWire {

    /**
     * Reads the pack catalogue. A status in [OFF_STATUSES] is an
     * [CatalogueRead.Answered] OFF catalogue; any other failure is
     * [CatalogueRead.Failed]. Cancellation is rethrown.
     */
    suspend fun catalogue(api: WhitelistPackApi): CatalogueRead = try {
        val response = api.packs()
        // A success answer with null data, or a status that is neither success nor in
        // OFF_STATUSES, yields null here, and the elvis below turns it into Failed.
        when {
            response.status.isSuccess() -> {
                val data = response.body<WhitelistPacksResponse>().data
                if (data != null) CatalogueRead.Answered(data.toDomain()) else null
            }
            response.status.value in OFF_STATUSES -> {
                CatalogueRead.Answered(WhitelistPackCatalogue.OFF)
            }
            else -> null
        } ?: CatalogueRead.Failed
    } catch (e: CancellationException) {
        // This catch must come before the Throwable catch, because CancellationException is a
        // Throwable and would otherwise be swallowed as Failed.
        throw e
    } catch (e: Throwable) {
        CatalogueRead.Failed
    }

    /**
     * Posts the pack checkout. A [AppError.Billing.CheckoutInProgress] answer is
     * retried once with the same [record] after 2.5 s, and that second outcome
     * is returned as is.
     */
    suspend fun post(
        api: WhitelistPackApi,
        record: PendingWhitelistPack,
    ): Result<CheckoutOutcome> {
        val first = postOnce(api, record)
        // Only one retry is made, so a second CheckoutInProgress reaches the caller. Reusing the
        // same record also reuses its idempotency key.
        if (first.exceptionOrNull() is AppError.Billing.CheckoutInProgress) {
            delay(2500L)
            return postOnce(api, record)
        }
        return first
    }

    /**
     * Reads the purchases and resolves the status of [invoiceId]. A non-success
     * answer becomes the [ErrorMapper] error; cancellation is rethrown.
     */
    suspend fun status(api: WhitelistPackApi, invoiceId: String): Result<WhitelistPurchaseStatus?> =
        try {
            // The status comes from the whole purchase list, and statusOf picks out invoiceId from
            // it.
            val response = api.purchases()
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            // A success answer with null data raises an IllegalStateException, which the catch
            // below returns as Result.failure.
            val data = response.body<WhitelistPurchasesResponse>().data
                ?: error("Pack purchases answer has no data")
            Result.success(data.statusOf(invoiceId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * A single checkout request. The outcome counts as already settled when the
     * status is in [SETTLED_STATUSES] and no payment URL came back; a 201 marks
     * a newly created invoice.
     */
    private suspend fun postOnce(
        api: WhitelistPackApi,
        record: PendingWhitelistPack,
    ): Result<CheckoutOutcome> {
        val result = try {
            // The idempotency key travels with every attempt, including the retry from post.
            val response = api.checkout(record.toRequest(), record.idempotencyKey)
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            val data = response.body<BillingCheckoutResponse>().data
                ?: error("Pack checkout answer has no data")
            // Normalizes the status before the SETTLED_STATUSES check, so " Paid " is compared as
            // "paid".
            val status = data.status.trim().lowercase()
            Result.success(
                CheckoutOutcome(
                    data.invoiceId,
                    data.paymentUrl,
                    status in SETTLED_STATUSES && data.paymentUrl.isBlank(),
                    response.status == HttpStatusCode.Created,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Remapping happens after the catch, so it also covers the errors thrown by ErrorMapper
        // above.
        return when (result.exceptionOrNull()) {
            // An invalid request with a chosen provider or method means that provider is unavailable.
            is AppError.Billing.InvalidRequest ->
                if (record.provider == null && record.paymentMethod == null) {
                    // With neither a provider nor a payment method chosen, InvalidRequest passes
                    // through unchanged.
                    result
                } else {
                    Result.failure(AppError.Billing.ProviderUnavailable)
                }
            is AppError.Vpn.PremiumRequired ->
                Result.failure(AppError.Billing.WhitelistPackPremiumRequired)
            else -> result
        }
    }
}
