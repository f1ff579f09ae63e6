package com.brivofen.util

/**
 * Общие таймауты и задержки, используемые ViewModel и сервисами.
 */
object TimeoutConstants {
    /** Сколько ждать интернет перед показом ошибки "нет соединения". */
    const val OFFLINE_TIMEOUT_MS = 30_000L

    /** Короткая задержка перед повторной попыткой синхронизации / таймера. */
    const val RETRY_DELAY_SHORT_MS = 3_000L

    /** Длинная задержка перед повторной попыткой после ошибки. */
    const val RETRY_DELAY_LONG_MS = 5_000L

    /** Таймаут синхронизации во время подключения. */
    const val SYNC_TIMEOUT_MS = 6_000L

    /** Таймаут получения профиля / серверов. */
    const val PROFILE_TIMEOUT_MS = 5_000L

    /** Небольшая задержка перед проверкой авторизации. */
    const val AUTH_CHECK_DELAY_MS = 100L

    /** Небольшая пауза после появления VPN-сети перед геолокацией выхода. */
    const val POST_CONNECT_GEO_DELAY_MS = 800L

    /**
     * Kept private so callers see only GEO_RETRY_DELAYS_MS. The shorter 3 s pause comes first in
     * the array, then 8 s.
     */
    private const val GEO_RETRY_FIRST_DELAY_MS = 3_000L
    private const val GEO_RETRY_SECOND_DELAY_MS = 8_000L

    /** Паузы между повторными попытками геолокации выхода через туннель. */
    val GEO_RETRY_DELAYS_MS = longArrayOf(GEO_RETRY_FIRST_DELAY_MS, GEO_RETRY_SECOND_DELAY_MS)

    /** Интервал обновления виджета таймера. */
    const val WIDGET_TIMER_INTERVAL_MS = 1_000L
}
