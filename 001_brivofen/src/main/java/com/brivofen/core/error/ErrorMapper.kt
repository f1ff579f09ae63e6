package com.brivofen.core.error

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray

/**
 * An existing AppError is returned as is, so mapping it twice never wraps it again.
 */
fun Throwable.toAppError(): AppError =
    this as? AppError ?: ErrorMapper.fromException(this)

/**
 * Utility to map API error responses and exceptions to [AppError].
 * Provides consistent error handling across the app.
 */
object ErrorMapper {

    /**
     * Built once and shared by every parse call.
     */
    private val json = Json {
        // Without this, any extra field in an error envelope would make decoding fail. The
        // response would then be mapped by status alone.
        ignoreUnknownKeys = true
    }

    // HTTP status codes (named constants avoid magic-number lint warnings).
    private const val HTTP_UNAUTHORIZED = 401
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_GONE = 410
    private const val HTTP_TOO_MANY_REQUESTS = 429
    private const val HTTP_UPGRADE_REQUIRED = 426
    private const val HTTP_SERVICE_UNAVAILABLE = 503
    /**
     * The bounds are inclusive: 500..599.
     */
    private const val HTTP_SERVER_ERROR_MIN = 500
    private const val HTTP_SERVER_ERROR_MAX = 599

    // Defaults used when an API payload omits the corresponding field.
    private const val DEFAULT_MAX_DEVICES = 1
    /**
     * Applies only to a body-less 429. The RATE_LIMITED code path uses RETRY_AFTER_WINDOW_UNKNOWN
     * instead.
     */
    private const val DEFAULT_RETRY_AFTER_SECONDS = 60L
    /**
     * Retry-After value used by the AUTH_BACKEND_UNAVAILABLE and
     * RATE_LIMITED branches when no usable header is present.
     */
    private const val RETRY_AFTER_WINDOW_UNKNOWN = 0L
    /**
     * Fallback when a PREMIUM_REQUIRED envelope omits `details.server_tier`.
     */
    private const val DEFAULT_GATED_TIER = "premium"
    /**
     * Fallback for ACTIVE_INSTALL_CODES_LIMIT when the body omits `details.max`.
     */
    private const val DEFAULT_ACTIVE_INSTALL_CODES = 3

    /**
     * Marker for the owner-self-block case of DEVICE_LIMIT_EXCEEDED. It is
     * accepted under `error.field`, `error.message` or `error.details.hint`;
     * a body without it is not treated as an owner refusal.
     */
    private const val MARKER_OWNER_MUST_FREE_SLOT = "owner_must_free_slot"

    /**
     * Marker for the scoped-token variant of ACCESS_DENIED. It is accepted
     * under `details.reason`, `error.field` or `error.message`.
     */
    private const val MARKER_DEVICE_SCOPED_TOKEN = "device_scoped_token"

    /**
     * `(code, message)` pair the gateway sends when it rejects the
     * presented credentials. See [isGatewayCredentialVerdict].
     */
    private const val GATEWAY_CREDENTIAL_VERDICT_CODE = "UNAUTHORIZED"
    /**
     * Compared with ==, so this text must match the gateway's message character for character.
     */
    private const val GATEWAY_CREDENTIAL_VERDICT_MESSAGE =
        "Invalid or missing authorization token"

    /**
     * Reads a value from the error's `details`, when `details` is a JSON object.
     */
    private inline fun <T : Any> extractDetailField(
        error: ApiErrorDetails,
        read: (JsonObject) -> T?,
    ): T? = error.details?.let { details ->
        jsonObjectOrNull(details)?.let(read)
    }

    /**
     * Extract an API error code from a response body.
     *
     * Returns the API code string (e.g., `"INVALID_CREDENTIALS"`) or
     * `null` when the body does not match the error envelope shape.
     * The code is not mapped to an [AppError].
     */
    fun peekErrorCode(errorBody: String?): String? = parseApiErrorBody(errorBody)?.code

    /**
     * True iff [errorBody] carries the gateway credential verdict —
     * `code == "UNAUTHORIZED"` AND `message == "Invalid or missing
     * authorization token"`. A body with the same code but a different
     * message does not match.
     */
    fun isGatewayCredentialVerdict(errorBody: String?): Boolean {
        // Both comparisons are exact and case-sensitive, and the message is not trimmed. Unlike
        // carriesMarker, surrounding whitespace defeats the match.
        val apiError = parseApiErrorBody(errorBody) ?: return false
        return apiError.code == GATEWAY_CREDENTIAL_VERDICT_CODE &&
            apiError.message == GATEWAY_CREDENTIAL_VERDICT_MESSAGE
    }

    /**
     * Map an API error response body to [AppError].
     *
     * @param httpCode The HTTP status code
     * @param errorBody The response body (JSON or plain text)
     * @param retryAfterHeader Optional raw `Retry-After` header value, used by the
     *   rate-limit and backend-unavailable branches.
     */
    @Suppress("CyclomaticComplexMethod")
    fun fromApiResponse(
        httpCode: Int,
        errorBody: String?,
        retryAfterHeader: String? = null,
    ): AppError {
        val apiError = parseApiErrorBody(errorBody)
        return when {
            // HTTP 426 Upgrade Required takes precedence over any code in the body.
            httpCode == HTTP_UPGRADE_REQUIRED -> {
                // Checked before the body, so a 426 maps here even when the body is empty or holds
                // an unrelated code.
                AppError.Vpn.UpdateRequired
            }
            apiError != null -> {
                // A parsed envelope whose code no mapper knows skips the status table unless the
                // status is 5xx. For example, a 429 with code "FOO" becomes Unknown, while a 429
                // with no body becomes RateLimited(60).
                mapApiErrorCode(httpCode, apiError, retryAfterHeader)
            }
            else -> {
                // Reached for null, blank or unparseable bodies, and for envelopes without an
                // `error` object.
                mapHttpStatusCode(httpCode, retryAfterHeader)
            }
        }
    }

    /**
     * Map a thrown exception to [AppError]. Cancellation is rethrown.
     */
    fun fromException(e: Throwable): AppError = when (e) {
        is AppError -> e
        is CancellationException -> throw e
        is HttpRequestTimeoutException,
        is ConnectTimeoutException,
        is SocketTimeoutException,
        -> AppError.Network.Timeout
        is IOException -> AppError.Network.NoConnection
        else -> AppError.Unknown
    }

    /**
     * Walks the per-domain mappers in order and returns the first hit;
     * unrecognised codes go to [unrecognisedCodeFallback].
     */
    private fun mapApiErrorCode(
        httpCode: Int,
        error: ApiErrorDetails,
        retryAfterHeader: String?,
    ): AppError =
        mapEntitlementErrorCode(error)
            ?: mapVpnErrorCode(error)
            ?: mapAuthErrorCode(httpCode, error)
            ?: mapValidationErrorCode(error)
            ?: mapInstallErrorCode(httpCode, error)
            ?: mapCleanupErrorCode(error)
            ?: mapBillingErrorCode(error.code)
            ?: mapInfraErrorCode(error, retryAfterHeader)
            ?: unrecognisedCodeFallback(httpCode, retryAfterHeader)

    /**
     * Catch-all for [mapApiErrorCode]: 5xx statuses route to
     * [mapHttpStatusCode]; everything else collapses to [AppError.Unknown].
     */
    private fun unrecognisedCodeFallback(
        httpCode: Int,
        retryAfterHeader: String?,
    ): AppError =
        when (httpCode) {
            in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX ->
                mapHttpStatusCode(httpCode, retryAfterHeader)
            else -> AppError.Unknown
        }

    /**
     * Entitlement-tier mapping. PREMIUM_REQUIRED carries the required
     * tier in `details.server_tier`.
     */
    private fun mapEntitlementErrorCode(error: ApiErrorDetails): AppError? = when (error.code) {
        "PREMIUM_REQUIRED" -> AppError.Vpn.PremiumRequired(
            serverTier =
                extractDetailField(error) { details ->
                    details.stringOrNull("server_tier")
                } ?: DEFAULT_GATED_TIER,
        )
        else -> null
    }

    /**
     * Install-portal mapping. EXPIRED_TOKEN on a 410 maps to
     * [AppError.Install.CodeExpired]; ACTIVE_INSTALL_CODES_LIMIT maps to
     * [AppError.Install.ActiveCodesLimit] with the `max` from the details.
     */
    private fun mapInstallErrorCode(
        httpCode: Int,
        error: ApiErrorDetails,
    ): AppError? = when {
        error.code == "ACTIVE_INSTALL_CODES_LIMIT" -> {
            // Matched on code alone, whatever the HTTP status. A missing or non-integer `max`
            // gives 3.
            AppError.Install.ActiveCodesLimit(
                max = extractDetailField(error) { details ->
                    details.intOrNull("max")
                } ?: DEFAULT_ACTIVE_INSTALL_CODES,
            )
        }
        // mapAuthErrorCode runs first and claims EXPIRED_TOKEN only on a 401. A 410 reaches this
        // branch, and any other status falls through every mapper to the fallback.
        httpCode == HTTP_GONE && error.code == "EXPIRED_TOKEN" ->
            AppError.Install.CodeExpired
        // Only the marker-bearing DEVICE_LIMIT_EXCEEDED maps to OwnerLimitExceeded.
        error.code == "DEVICE_LIMIT_EXCEEDED" &&
            carriesMarker(error, MARKER_OWNER_MUST_FREE_SLOT, "hint") ->
            AppError.Install.OwnerLimitExceeded
        else -> null
    }

    /**
     * True if the body carries [marker] as `error.field`, as the trimmed
     * `error.message`, or under `error.details.{[detailsKey]}`.
     */
    private fun carriesMarker(
        error: ApiErrorDetails,
        marker: String,
        detailsKey: String,
    ): Boolean =
        error.field == marker ||
            error.message.trim() == marker ||
            extractDetailField(error) { details ->
                details.stringOrNull(detailsKey)
            } == marker

    /**
     * Cleanup-portal mapping.
     */
    private fun mapCleanupErrorCode(error: ApiErrorDetails): AppError? = when (error.code) {
        "TOKEN_REPLAYED", "TOKEN_ALREADY_USED" -> AppError.Cleanup.TokenAlreadyUsed
        "INVALID_TOKEN" -> AppError.Cleanup.InvalidToken
        else -> null
    }

    /**
     * Rate-limit / infrastructure / protocol-availability family.
     * RATE_LIMITED and AUTH_BACKEND_UNAVAILABLE carry the `Retry-After`
     * window; PROTOCOL_UNAVAILABLE carries `details.requested`.
     */
    private fun mapInfraErrorCode(
        error: ApiErrorDetails,
        retryAfterHeader: String?,
    ): AppError? = when (error.code) {
        "RATE_LIMITED" -> AppError.Network.RateLimited(
            retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(1)
                ?: RETRY_AFTER_WINDOW_UNKNOWN,
        )
        "RATE_LIMIT_UNAVAILABLE", "FEATURE_UNAVAILABLE" -> AppError.Network.RateLimitUnavailable
        "AUTH_BACKEND_UNAVAILABLE" -> AppError.Network.AuthBackendUnavailable(
            retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(0)
                ?: RETRY_AFTER_WINDOW_UNKNOWN,
        )
        "PROTOCOL_UNAVAILABLE" -> AppError.Network.ProtocolUnavailable(
            serverSupported = extractDetailField(error) { details ->
                details.stringOrNull("requested")
            } ?: "unknown",
        )
        else -> null
    }

    /**
     * VPN-handshake mapping.
     */
    @Suppress("LongMethod")
    private fun mapVpnErrorCode(error: ApiErrorDetails): AppError? = when (error.code) {
        "SERVER_HEALTH_NOT_FOUND",
        "NO_SERVERS_AVAILABLE",
        "SERVER_OVERLOADED",
        "SERVER_UNAVAILABLE",
        "SERVER_NOT_FOUND",
        -> AppError.Vpn.ServerUnavailable

        "CONFIG_INVALID",
        "INVALID_PROTOCOL",
        -> AppError.Vpn.ConfigInvalid

        "PROTOCOL_ERROR",
        "MULTIHOP_FAILED",
        "CONNECTION_FAILED",
        -> AppError.Vpn.ConnectionFailed

        // A body carrying the owner marker is left to mapInstallErrorCode.
        "DEVICE_LIMIT_EXCEEDED" -> {
            if (carriesMarker(error, MARKER_OWNER_MUST_FREE_SLOT, "hint")) {
                // Returning null rather than a value keeps the `?:` chain in mapApiErrorCode
                // going. mapVpnErrorCode runs before mapInstallErrorCode, so any non-null value
                // here would hide OwnerLimitExceeded.
                null // handled by mapInstallErrorCode
            } else {
                // Without the marker, this code maps exactly like DEVICE_LIMIT_REACHED.
                parseDeviceLimitExceeded(error)
            }
        }

        "INTERNAL_ERROR" -> AppError.Network.ServerError(500, "Internal server error")

        "DEVICE_LIMIT_REACHED" -> parseDeviceLimitExceeded(error)

        "DEVICE_REVOKED" -> AppError.Vpn.DeviceRevoked

        "DEVICE_NOT_FOUND" -> AppError.Vpn.DeviceNotFound

        "DEVICE_ID_REQUIRED" -> AppError.Vpn.UpdateRequired
        "INVALID_DEVICE_ID" -> AppError.Vpn.InvalidDeviceId

        else -> null
    }

    /**
     * Extract structured DeviceLimitExceeded details from the API error.
     * Expected shape (DEVICE_LIMIT_EXCEEDED / DEVICE_LIMIT_REACHED):
     * {
     *   "cleanup_token": "jwt",
     *   "devices": [{ "device_id": "...", "device_name": "...", ... }],
     *   "max": 5,
     *   "current": 5
     * }
     *
     * `limit` is accepted in place of `max`; without either, the limit is
     * read from the error message.
     */
    private fun parseDeviceLimitExceeded(error: ApiErrorDetails): AppError.Vpn.DeviceLimitExceeded {
        // When `details` is absent or not an object, every field takes its default: empty cleanup
        // token, current 0, no devices, and max read from the message.
        val obj = error.details?.let { jsonObjectOrNull(it) }
        return AppError.Vpn.DeviceLimitExceeded(
            cleanupToken = obj?.stringOrNull("cleanup_token") ?: "",
            max = obj?.intOrNull("max")
                ?: obj?.intOrNull("limit")
                ?: extractMaxDevices(error.message),
            current = obj?.intOrNull("current") ?: 0,
            devices = obj?.get("devices")
                ?.let(::runCatchingArray)
                ?.mapNotNull { el ->
                    val o = jsonObjectOrNull(el) ?: return@mapNotNull null
                    // Entries that are not objects, or that have a missing or blank `device_id`,
                    // are dropped rather than failing the whole list.
                    val deviceId = o.stringOrNull("device_id") ?: return@mapNotNull null
                    DeviceLimitDevice(
                        deviceId,
                        o.stringOrNull("device_name") ?: "Unknown device",
                        o.stringOrNull("device_os").orEmpty(),
                        o.stringOrNull("first_seen_at"),
                        o.stringOrNull("last_seen_at"),
                    )
                }.orEmpty(),
        )
    }

    /**
     * `jsonArray` throws when `devices` is not an array. This turns that case into an empty list.
     */
    private fun runCatchingArray(el: JsonElement): List<JsonElement> =
        runCatching { el.jsonArray }.getOrDefault(emptyList())

    /**
     * Auth-surface mapping.
     */
    private fun mapAuthErrorCode(
        httpCode: Int,
        error: ApiErrorDetails,
    ): AppError? = when (error.code) {
        "GUEST_NOT_SUPPORTED" -> AppError.Auth.GuestNotSupported

        "UNAUTHORIZED",
        "TOKEN_EXPIRED",
        "UNAUTHENTICATED",
        "INVALID_SIGNATURE",
        -> AppError.Auth.Unauthorized

        "INVALID_GRANT" -> AppError.Auth.SessionRevoked

        "INVALID_CREDENTIALS" -> AppError.Auth.InvalidCredentials

        "EMAIL_ALREADY_EXISTS",
        "EMAIL_EXISTS",
        -> AppError.Auth.EmailAlreadyExists

        "TOO_MANY_ATTEMPTS",
        "RATE_LIMIT_EXCEEDED",
        -> AppError.Auth.TooManyAttempts

        "INVALID_ACCOUNT" -> AppError.Auth.InvalidAccountNumber

        "ACCESS_DENIED" -> mapAccessDenied(httpCode, error)

        "NOT_OWNER" -> AppError.Auth.NotOwner

        // Only a 401 maps here; a 410 is left to mapInstallErrorCode.
        "EXPIRED_TOKEN" -> if (httpCode == HTTP_UNAUTHORIZED) AppError.Cleanup.TokenExpired else null

        "FORBIDDEN" -> if (httpCode == HTTP_FORBIDDEN) AppError.Auth.ScopedTokenForbidden else null

        else -> null
    }

    /**
     * Distinguishes a scoped-token rejection from a generic authorization
     * failure. The scoped-token marker, or a 403 without a `details.reason`,
     * yields [AppError.Auth.ScopedTokenForbidden]; anything else is
     * [AppError.Auth.Unauthorized].
     */
    private fun mapAccessDenied(
        httpCode: Int,
        error: ApiErrorDetails,
    ): AppError {
        // A blank reason collapses to null here, so a 403 with `"reason": ""` counts as having no
        // reason.
        val reason = extractDetailField(error) { details ->
            details.stringOrNull("reason")
        }
        // `error.field` must match exactly, but `error.message` is compared after trimming, so "
        // device_scoped_token " still counts.
        val hasMarker = reason == MARKER_DEVICE_SCOPED_TOKEN ||
            error.field == MARKER_DEVICE_SCOPED_TOKEN ||
            error.message.trim() == MARKER_DEVICE_SCOPED_TOKEN
        // Examples: 403 with no `details.reason` gives ScopedTokenForbidden. 403 with reason
        // "other" gives Unauthorized. 401 with no reason gives Unauthorized.
        return when {
            // Naked 403 on the scoped-token probe still routes to
            // ScopedTokenForbidden.
            hasMarker || (reason == null && httpCode == HTTP_FORBIDDEN) ->
                AppError.Auth.ScopedTokenForbidden
            else -> AppError.Auth.Unauthorized
        }
    }

    /**
     * Input-validation mapping.
     */
    private fun mapValidationErrorCode(error: ApiErrorDetails): AppError? = when (error.code) {
        "INVALID_EMAIL" -> AppError.Validation.InvalidEmail
        "INVALID_PHONE" -> AppError.Validation.InvalidPhone
        // A blank field name is reported as no field.
        "VALIDATION_ERROR" -> AppError.Validation.Invalid(field = error.field?.takeIf { it.isNotBlank() })
        "WEAK_PASSWORD" -> AppError.Validation.WeakPassword
        else -> null
    }

    /**
     * Billing-checkout refusal family, mapped 1:1 onto [AppError.Billing].
     */
    private fun mapBillingErrorCode(code: String): AppError? = when (code) {
        "INVALID_BODY" -> AppError.Billing.InvalidRequest
        "INVALID_PAYMENT_METHOD" -> AppError.Billing.PaymentMethodUnavailable
        "INVALID_PROVIDER" -> AppError.Billing.ProviderUnavailable
        "PAYMENT_GATEWAY_ERROR" -> AppError.Billing.PaymentGatewayUnavailable
        "BUYER_CONTACT_REQUIRED" -> AppError.Billing.BuyerContactRequired
        "IDEMPOTENCY_CONFLICT" -> AppError.Billing.IdempotencyConflict
        "IDEMPOTENCY_IN_FLIGHT" -> AppError.Billing.CheckoutInProgress
        "PLAN_REQUIRED" -> AppError.Billing.PlanRequired
        else -> null
    }

    /**
     * Fallback HTTP-status classifier, used when there is no parseable
     * error body or an unrecognised code arrives with a 5xx status.
     */
    private fun mapHttpStatusCode(
        httpCode: Int,
        retryAfterHeader: String? = null,
    ): AppError = when (httpCode) {
        HTTP_UNAUTHORIZED -> AppError.Auth.Unauthorized
        // A body-less 403 is Unauthorized. ScopedTokenForbidden needs an ACCESS_DENIED or
        // FORBIDDEN code in the body.
        HTTP_FORBIDDEN -> AppError.Auth.Unauthorized
        // A body-less 410 is always treated as an expired install code, whatever endpoint returned
        // it.
        HTTP_GONE -> AppError.Install.CodeExpired
        // Header "0" or "-5" becomes 1 second. A missing or non-numeric header, such as the
        // HTTP-date form, gives 60. By contrast, the RATE_LIMITED code path reports 0 when the
        // header is unusable.
        HTTP_TOO_MANY_REQUESTS -> AppError.Network.RateLimited(
            retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(1)
                ?: DEFAULT_RETRY_AFTER_SECONDS,
        )
        // This branch must stay above the 5xx range branch, because `when` takes the first match.
        // Moved below, a body-less 503 would become ServerError instead of RateLimitUnavailable.
        HTTP_SERVICE_UNAVAILABLE -> AppError.Network.RateLimitUnavailable
        in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX ->
            // Any remaining 5xx becomes a generic ServerError.
            AppError.Network.ServerError(httpCode, "Server error")
        else -> AppError.Unknown
    }

    /**
     * Parse API error body to extract error details.
     *
     * The nested `error.requestId` falls back to the top-level request id
     * of the envelope. Unparseable bodies yield `null`.
     */
    private fun parseApiErrorBody(errorBody: String?): ApiErrorDetails? {
        // Null, empty and whitespace-only bodies skip decoding entirely.
        if (errorBody.isNullOrBlank()) return null

        // Malformed JSON, or JSON that does not fit ApiErrorResponse, is swallowed here and
        // treated as having no body.
        return runCatching {
            val wrapper = json.decodeFromString<ApiErrorResponse>(errorBody)
            // An envelope with no `error` object yields null, so the caller falls back to
            // status-only mapping. The nested request id is kept when present; only a missing one
            // takes the top-level value.
            wrapper.error?.copy(requestId = wrapper.error.requestId ?: wrapper.requestId)
        }.getOrNull()
    }

    /**
     * Narrow JsonElement onto its JsonObject view, or return null.
     */
    private fun jsonObjectOrNull(element: JsonElement): JsonObject? = element as? JsonObject

    /**
     * Reads an Int-valued field; a missing or non-integer value yields null.
     */
    private fun JsonObject.intOrNull(field: String): Int? =
        (this[field] as? JsonPrimitive)?.intOrNull

    /**
     * Reads a string-valued field. A blank value is collapsed to `null`.
     */
    private fun JsonObject.stringOrNull(field: String): String? {
        // Objects and arrays under [field] are not primitives and yield null.
        val prim = this[field] as? JsonPrimitive ?: return null
        // "" and "   " both yield null, so callers' `?:` defaults also apply to blank values.
        return prim.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /**
     * Best-effort limit parser.
     *
     * Accepts:
     * - "... (3) ..."  (canonical)
     * - "... 3 ..."    (fallback digits)
     */
    private fun extractMaxDevices(message: String): Int {
        // The parenthesised form wins even when other digits come first. "5 allowed (3)" gives 3,
        // not 5.
        val parenMatch = Regex("""\((\d+)\)""").find(message)
        val paren = parenMatch?.groupValues?.get(1)?.toIntOrNull()
        if (paren != null) return paren

        // Used only when no parenthesised number is present, and it takes the first run of digits.
        // "Limit 5 of 10" gives 5. A digit run too long for Int gives null here as well, so the
        // result is DEFAULT_MAX_DEVICES.
        val digitMatch = Regex("""(\d+)""").find(message)
        val digit = digitMatch?.groupValues?.get(1)?.toIntOrNull()
        // An empty message, or one with no digits, yields 1.
        return digit ?: DEFAULT_MAX_DEVICES
    }

}
