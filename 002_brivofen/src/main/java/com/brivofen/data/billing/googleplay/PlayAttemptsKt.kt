package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError

import kotlin.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ждет первого непустого признака про токен, но не дольше таймаута. Без наблюдателя просто ждет
 * весь таймаут.
 */
private suspend fun TokenWatch?.awaitVerdict(timeout: Duration) {
    if (this == null) {
        delay(timeout)
        return
    }
    // On timeout the null result is dropped, so the caller cannot tell a verdict from a timeout.
    withTimeoutOrNull(timeout) { verdict.first { it != null } }
}

/** Как ошибка попытки на сервере видна пользователю. Null, если ошибки нет. */
private fun PurchaseAnswer.attemptError(): AppError.Billing? =
    when (this) {
        // Покупка еще ожидает в Google Play.
        is PurchaseAnswer.Accepted -> view.isPendingInPlay().takeIf { it }?.let { AppError.Billing.StorePurchasePending }
        // An invalid token shows the generic store error, not a dedicated one.
        PurchaseAnswer.TokenInvalid -> AppError.Billing.StoreError
        PurchaseAnswer.OtherAccount -> AppError.Billing.StoreOtherAccount
        PurchaseAnswer.Disabled -> AppError.Billing.StoreDisabled
        else -> null
    }
