package com.brivofen.data.whitelist

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.retryAfterSeconds
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Reads the whitelist quota over the direct route, falling back to the
 * tunnel bypass when the direct route could not reach the backend.
 */
object WhitelistQuotaWire {

    /**
     * One check of the quota. The direct call walks first; the in-tunnel call
     * goes through the tunnel **only** when the direct one could not reach the
     * backend at all (connection refused, no such host, a hung connection).
     *
     * It never detours when the backend answered.
     *
     * The tunnel step needs a logged-in account.
     */
    suspend fun fetch(routes: WhitelistQuotaRoutes, isLoggedIn: () -> Boolean): QuotaRead {
        val first: QuotaRead = ask(routes.api)
        val bypass: WhitelistQuotaApi? = routes.tunnelBypass
        // Only transport failures qualify. Answers, 429 sheds and backend errors all mean the
        // backend was reached.
        val unreached: Boolean = first is QuotaRead.Failed && !first.reached

        // isLoggedIn runs last, so it is only asked when a detour is actually possible.
        if (bypass == null || !unreached || !isLoggedIn()) return first
        // The bypass result is returned as is, even if it fails too. There is no third attempt.
        return ask(bypass)
    }

    /**
     * A transport failure of any kind — refused, reset, timed-out, DNS — comes
     * back as [QuotaRead.Failed] with `reached = false`.
     * [CancellationException] is the one exception that must never be folded
     * into an answer (structured concurrency).
     */
    private suspend fun ask(api: WhitelistQuotaApi): QuotaRead = try {
        read(api.quota())
    } catch (ce: CancellationException) {
        // This must come before the Throwable catch, or cancellation would be reported as an
        // unreached backend and cause a detour.
        throw ce
    } catch (t: Throwable) {
        QuotaRead.Failed(t, reached = false)
    }

    /** The backend's answer, whatever its face (quota / shed / error). */
    private suspend fun read(response: HttpResponse): QuotaRead = when {
        response.status.isSuccess() -> {
            val dto: WhitelistQuotaDto? =
                try {
                    response.body<WhitelistQuotaResponse>().data
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // A 2xx with an unreadable body still counts as reached (see below), so it
                    // never triggers the tunnel detour.
                    null
                }

            if (dto != null) {
                QuotaRead.Answered(dto.toDomain())
            } else {
                QuotaRead.Failed(SerializationException("Whitelist quota answer has no data"), reached = true)
            }
        }
        response.status == HttpStatusCode.TooManyRequests ->
            QuotaRead.Shed(response.retryAfterSeconds())
        else -> {
            val e: Throwable = ErrorMapper.fromApiResponse(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
            QuotaRead.Failed(e, reached = true)
        }
    }
}
