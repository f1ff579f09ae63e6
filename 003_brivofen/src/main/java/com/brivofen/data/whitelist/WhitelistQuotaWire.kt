/*
 * Fetches the whitelist quota over the direct route and retries once through the tunnel bypass
 * only when the direct call never reached the server. Every response maps to a QuotaRead. Answered
 * carries the decoded data. Shed is used for a 429 and carries the retry-after seconds. Failed
 * covers everything else, and its reached flag records whether the server answered.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.retryAfterSeconds
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException

/**
 * Ответ прямого пути, а если он не дошёл — обхода туннеля. `Failed` — не дошли либо не распарсили;
 * `Shed` — сервер ответил 429.
 */
internal object WhitelistQuotaWire {
    suspend fun fetch(
        routes: WhitelistQuotaRoutes,
        refreshBilling: Boolean,
        isLoggedIn: () -> Boolean,
    ): QuotaRead {
        val direct = ask(api = routes.api, refreshBilling = refreshBilling)
        val bypass = routes.tunnelBypass
        // The bypass is tried only when it exists, the direct call failed without reaching the
        // server and the user is still logged in. Answered, shed and server-side failures are
        // returned unchanged.
        if (bypass == null || direct !is QuotaRead.Failed || direct.reached || !isLoggedIn()) {
            return direct
        }
        return ask(api = bypass, refreshBilling = refreshBilling)
    }

    private suspend fun ask(api: WhitelistQuotaApi, refreshBilling: Boolean): QuotaRead = try {
        read(api.quota(refreshBilling))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        QuotaRead.Failed(cause = error, reached = false)
    }

    private suspend fun read(response: HttpResponse): QuotaRead = when {
        response.status.isSuccess() -> {
            // A body that fails to decode is handled like one with null data. Both become Failed
            // with reached = true, because the server did respond.
            val dto = try {
                response.body<WhitelistQuotaResponse>().data
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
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
        else -> QuotaRead.Failed(
            cause = ErrorMapper.fromApiResponse(
                httpCode = response.status.value,
                errorBody = response.bodyAsText(),
                retryAfterHeader = response.headers["Retry-After"],
            ),
            reached = true,
        )
    }
}
