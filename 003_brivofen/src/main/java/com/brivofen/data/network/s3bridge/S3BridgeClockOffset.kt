/*
 * Estimates, in whole seconds, how far the server clock is ahead of the local one, using an HTTP
 * Date header.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.http.fromHttpToGmtDate

/**
 * Чистая математика смещения часов. Без состояния, без I/O.
 */
internal object S3BridgeClockOffset {

    private const val MILLIS_PER_SECOND = 1_000L

    /**
     * Возвращает оценку `clockOffsetSeconds` = `T_server − T_local_now`
     * (секунды). `null`, если `Date` отсутствует или нераспарсен.
     */
    fun fromDateHeader(dateHeader: String?, localNowSeconds: Long): Long? {
        val server = dateHeader?.takeIf { it.isNotBlank() } ?: return null
        val serverMillis = runCatching {
            server.fromHttpToGmtDate().timestamp
        }.getOrNull() ?: return null
        // Server millis are truncated to seconds before subtracting; e.g. a server time of 1000500
        // ms and a local time of 990 s give an offset of 10.
        return serverMillis / MILLIS_PER_SECOND - localNowSeconds
    }
}
