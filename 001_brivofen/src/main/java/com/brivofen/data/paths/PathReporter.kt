package com.brivofen.data.paths

import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Fire-and-forget sender of path reports. A report is launched on
 * [appScope] and never blocks the caller; failures are only logged.
 *
 * When [enabled] is false nothing is sent. After a 429 response every
 * report is dropped, with no retry and no queue, until the server's
 * `Retry-After` window (60 s when absent or unreadable) has passed.
 */
class PathReporter(
    private val api: PathReportApi,
    private val appScope: CoroutineScope,
    private val enabled: Boolean = false,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val log: (String) -> Unit = {},
) {
    /** Deadline until which reports are shed after a 429. */
    private val backoffUntilMs = MutableStateFlow(0L)

    fun report(request: PathReportRequest) {
        if (!enabled) return
        val until = backoffUntilMs.value
        // Zero means no 429 has been seen. The check runs before launch, so reports already
        // launched still go out while a 429 is being handled.
        if (until > 0 && nowMs() < until) {
            log("paths: report dropped — shedding until $until (episode=${request.episodeId})")
            return
        }
        appScope.launch {
            runCatching { deliver(request) }.onFailure { cause ->
                // Logged only; a failed report never reaches the caller.
                log("paths: report failed for episode=${request.episodeId}: ${cause.message}")
            }
        }
    }

    private suspend fun deliver(request: PathReportRequest) {
        val response = api.report(request)
        when {
            response.status == HttpStatusCode.TooManyRequests -> {
                // Shed reports for the server's Retry-After window; nothing
                // is queued or retried inside it.
                val waitMs = retryAfterMs(response.headers[RETRY_AFTER_HEADER])
                // The deadline counts from when the 429 arrives, not from when the report was
                // sent. A later 429 replaces the earlier deadline.
                backoffUntilMs.value = nowMs() + waitMs
                log("paths: report shed (429) — backing off ${waitMs}ms, episode=${request.episodeId}")
            }
            response.status.isSuccess() ->
                log("paths: report accepted, episode=${request.episodeId}")
            else ->
                log("paths: report rejected (${response.status.value}), episode=${request.episodeId}")
        }
    }

    // Only whole seconds are read. "30" gives 30_000 ms, "0" is raised to 1_000 ms and "7200" is
    // capped at 3_600_000 ms. A date form or empty header falls back to 60_000 ms.
    private fun retryAfterMs(header: String?): Long {
        val seconds = header?.trim()?.toLongOrNull()
        return if (seconds != null) {
            (seconds * MS_PER_SECOND).coerceIn(MIN_BACKOFF_MS, MAX_BACKOFF_MS)
        } else {
            DEFAULT_BACKOFF_MS
        }
    }

    companion object {
        private const val RETRY_AFTER_HEADER = "Retry-After"
        private const val MS_PER_SECOND = 1_000L
        private const val DEFAULT_BACKOFF_MS = 60_000L
        private const val MIN_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 60 * 60 * MS_PER_SECOND
    }
}
