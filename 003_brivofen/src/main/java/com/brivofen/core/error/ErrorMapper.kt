/*
 * Turns failed backend calls into the app's typed AppError values. It works from either an HTTP
 * status plus a JSON error body, or from a thrown exception. fromApiResponse parses the body once
 * into ApiErrorDetails and returns early on a 426. It then runs the error code through a fixed
 * chain of domain mappers, where each returns null to pass the code on to the next. It falls back
 * to the bare status when the body has no envelope, or when the code is unknown on a 5xx. The peek
 * helpers and isGatewayCredentialVerdict reuse the same lenient parser, and small JSON accessors
 * treat wrong types, blanks and out-of-range numbers as absent, so malformed details never throw.
 */
package com.brivofen.core.error

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

/**
 * An existing AppError is returned as is, so mapping it twice never wraps it again.
 */
fun Throwable.toAppError(): AppError =
    this as? AppError ?: ErrorMapper.fromException(this)

/**
 * Stateless singleton: the only shared state is the immutable Json instance, so every function can
 * be called from any thread in any order.
 */
object ErrorMapper {
    
    /**
     * Ignoring unknown keys lets the server add envelope fields without failing the decode; a
     * failed decode would silently drop the code and downgrade the result to the status-only
     * mapping.
     */
    private val json = Json { ignoreUnknownKeys = true }
    
    // ── Named constants ───────────────────────────────────────────────────────
    private const val HTTP_UNAUTHORIZED = 401
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_GONE = 410
    private const val HTTP_TOO_MANY_REQUESTS = 429
    /**
     * Checked before any error code, so an upgrade demand cannot be reinterpreted by a
     * body-specific branch.
     */
    private const val HTTP_UPGRADE_REQUIRED = 426
    private const val HTTP_SERVICE_UNAVAILABLE = 503
    /**
     * Inclusive bounds: 500 and 599 both count as server errors in the fallback and in the status
     * mapping.
     */
    private const val HTTP_SERVER_ERROR_MIN = 500
    private const val HTTP_SERVER_ERROR_MAX = 599
    /**
     * Device cap used only when neither details.max, details.limit nor any digit in the message
     * yields a number.
     */
    private const val DEFAULT_MAX_DEVICES = 1
    /**
     * Applies only to a bare 429 handled by the status mapping; code-mapped rate limits use
     * RETRY_AFTER_WINDOW_UNKNOWN instead.
     */
    private const val DEFAULT_RETRY_AFTER_SECONDS = 60L
    /**
     * Zero signals that no usable Retry-After was given; for example, a missing header or an
     * HTTP-date value such as one with a weekday name both fail toLongOrNull and land here.
     */
    private const val RETRY_AFTER_WINDOW_UNKNOWN = 0L
    private const val DEFAULT_GATED_TIER = "premium"
    /** Fallback install-code cap when `details.max` is absent. */
    private const val DEFAULT_ACTIVE_INSTALL_CODES = 3

    /**
     * Server-marker tokens the mapper branches on. Each is matched only on the
     * typed `field`, on a details key, or on a bare top-level `message` equal to
     * the token — never as a substring of free text.
     *
     *  - [MARKER_OWNER_MUST_FREE_SLOT] — `details.hint` on a `DEVICE_LIMIT_EXCEEDED`;
     *    surfaced as [AppError.Install.OwnerLimitExceeded].
     *  - [MARKER_DEVICE_SCOPED_TOKEN] — `field`, `details.reason` or bare `message`
     *    on an `ACCESS_DENIED`; surfaced as [AppError.Auth.ScopedTokenForbidden].
     */
    private const val MARKER_OWNER_MUST_FREE_SLOT = "owner_must_free_slot"
    private const val MARKER_DEVICE_SCOPED_TOKEN = "device_scoped_token"

    fun fromApiResponse(
        httpCode: Int,
        errorBody: String?,
        retryAfterHeader: String? = null
    ): AppError {
        // Parsing happens before the 426 check but never throws, because parseApiErrorBody
        // swallows decode errors and returns null.
        val apiError = parseApiErrorBody(errorBody)

        // A 426 always means the client must update, whatever the body says.
        if (httpCode == HTTP_UPGRADE_REQUIRED) {
            return AppError.Vpn.UpdateRequired
        }

        // Try to parse API error code first
        if (apiError != null) {
            // Once an envelope exists, the status mapping is reached only through
            // unrecognisedCodeFallback, and only for a 5xx.
            return mapApiErrorCode(httpCode, apiError, retryAfterHeader)
        }

        // Fallback to HTTP status code mapping
        return mapHttpStatusCode(httpCode, retryAfterHeader)
    }

    /**
     * The timeout branches must stay above IOException, since SocketTimeoutException is itself an
     * IOException; moving IOException first would report timeouts as NoConnection.
     */
    fun fromException(e: Throwable): AppError = when (e) {
        // Already typed — pass through unchanged, so the mapping is idempotent.
        is AppError -> e
        // A cancelled coroutine must propagate, never be turned into an AppError.
        is CancellationException -> throw e
        is HttpRequestTimeoutException -> AppError.Network.Timeout
        is ConnectTimeoutException -> AppError.Network.Timeout
        is SocketTimeoutException -> AppError.Network.Timeout
        is IOException -> AppError.Network.NoConnection
        else -> AppError.Unknown
    }

    /**
     * Read the server `error.code` off a raw body without running the full
     * mapping. Returns null when the body carries no parseable error envelope.
     */
    fun peekErrorCode(errorBody: String?): String? = parseApiErrorBody(errorBody)?.code

    /**
     * Read the request id off an error body (the error-level id, else the
     * top-level one). Returns null when the body carries no request id.
     */
    fun peekRequestId(errorBody: String?): String? = parseApiErrorBody(errorBody)?.requestId

    /**
     * Whether an error body is the gateway's `UNAUTHORIZED` /
     * "Invalid or missing authorization token" credential verdict. Both the
     * code and the message must match exactly; either alone is not enough.
     */
    fun isGatewayCredentialVerdict(errorBody: String?): Boolean {
        // A body that is null, blank, not JSON or without an error object yields false rather than
        // throwing.
        val details = parseApiErrorBody(errorBody) ?: return false
        return details.code == GATEWAY_CREDENTIAL_VERDICT_CODE &&
            details.message == GATEWAY_CREDENTIAL_VERDICT_MESSAGE
    }

    private fun mapApiErrorCode(
        httpCode: Int,
        apiError: ApiErrorDetails,
        retryAfterHeader: String?
    ): AppError {
        // Order matters because some codes appear in several groups. DEVICE_LIMIT_EXCEEDED is
        // claimed by the VPN mapper unless it carries the owner marker, in which case it falls
        // through to the install mapper. EXPIRED_TOKEN on a 401 stops at the auth mapper, on a 410
        // reaches the install mapper, and on any other status reaches the fallback.
        return mapEntitlementErrorCode(apiError)
            ?: mapVpnErrorCode(apiError)
            ?: mapAuthErrorCode(httpCode, apiError)
            ?: mapValidationErrorCode(apiError)
            ?: mapInstallErrorCode(httpCode, apiError)
            ?: mapCleanupErrorCode(apiError)
            ?: mapBillingErrorCode(apiError.code)
            ?: mapInfraErrorCode(apiError, retryAfterHeader)
            ?: unrecognisedCodeFallback(httpCode, retryAfterHeader)
    }

    /**
     * Example: FORBIDDEN on a 500 is passed over by every mapper and arrives here as a 5xx, giving
     * ServerError(500, "Server error"). The same code on a 400 gives Unknown.
     */
    private fun unrecognisedCodeFallback(httpCode: Int, retryAfterHeader: String?): AppError {
        // Unknown error code: fall back to the status mapping only for a 5xx.
        // Any other status has no matching branch and maps to Unknown.
        return if (httpCode in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX) {
            mapHttpStatusCode(httpCode, retryAfterHeader)
        } else {
            AppError.Unknown
        }
    }

    /**
     * Entitlement / tier-gate mappings. `PREMIUM_REQUIRED` carries the gating tier
     * in `details.server_tier`, defaulting to "premium" when absent. Returns null
     * when the code is not an entitlement code.
     */
    private fun mapEntitlementErrorCode(apiError: ApiErrorDetails): AppError? {
        // The else branch hands the code on to the free-whitelist mapper, so this step's null also
        // means "not a free-whitelist code".
        return when (apiError.code) {
            "PREMIUM_REQUIRED" -> AppError.Vpn.PremiumRequired(
                apiError.details?.let { jsonObjectOrNull(it) }
                    ?.let { stringOrNull(it, "server_tier") }
                    ?: DEFAULT_GATED_TIER
            )
            "WHITELIST_QUOTA_EXCEEDED" -> parseWhitelistQuotaExceeded(apiError)
            else -> mapWhitelistFreeErrorCode(apiError)
        }
    }

    /** Byte-quota exhaustion — attaches the limit, used bytes, reset and window
     *  start, and the leg / plan when the details carry them. `used_bytes` may be 0. */
    private fun parseWhitelistQuotaExceeded(apiError: ApiErrorDetails): AppError.Vpn.WhitelistQuotaExceeded {
        // A details value that is an array or primitive becomes null here, so every field below
        // reads as absent instead of failing.
        val details = apiError.details?.let { jsonObjectOrNull(it) }
        return AppError.Vpn.WhitelistQuotaExceeded(
            limitBytes = details?.let { positiveLongOrNull(it, "limit_bytes") },
            usedBytes = details?.let { nonNegativeLongOrNull(it, "used_bytes") },
            resetsAtEpochSeconds = details?.let { positiveLongOrNull(it, "resets_at") },
            windowStartEpochSeconds = details?.let { positiveLongOrNull(it, "window_start") },
            leg = details?.let { stringOrNull(it, "leg") },
            plan = details?.let { stringOrNull(it, "plan") },
        )
    }

    /** Free-whitelist mappings. `resets_at`, `limit_bytes` and `window_start` are
     *  attached when present. Returns null when the code is not a free-whitelist code. */
    private fun mapWhitelistFreeErrorCode(apiError: ApiErrorDetails): AppError? {
        // Parsed up front for both branches that read details; it stays unused for the codes that
        // carry no data.
        val details = apiError.details?.let { jsonObjectOrNull(it) }
        return when (apiError.code) {
            "WHITELIST_FREE_DEVICE_USED" -> AppError.Vpn.WhitelistFreeDeviceUsed(
                resetsAtEpochSeconds = details?.let { positiveLongOrNull(it, "resets_at") },
            )
            "WHITELIST_FREE_UNAVAILABLE" -> AppError.Vpn.WhitelistFreeUnavailable
            "WHITELIST_FREE_CLAIM_REQUIRED" -> AppError.Vpn.WhitelistFreeClaimRequired(
                limitBytes = details?.let { positiveLongOrNull(it, "limit_bytes") },
                windowStartEpochSeconds = details?.let { positiveLongOrNull(it, "window_start") },
                resetsAtEpochSeconds = details?.let { positiveLongOrNull(it, "resets_at") },
            )
            "WHITELIST_FREE_NOT_APPLICABLE" -> AppError.Vpn.WhitelistFreeNotApplicable
            else -> null
        }
    }

    /**
     * VPN-domain mappings, including the device-limit codes. Returns null for
     * codes outside this group.
     */
    private fun mapVpnErrorCode(apiError: ApiErrorDetails): AppError? {
        // INTERNAL_ERROR is turned into a fixed ServerError(500) whatever the actual status was,
        // while DEVICE_ID_REQUIRED is reported as UpdateRequired.
        return when (apiError.code) {
            "SERVER_HEALTH_NOT_FOUND" -> AppError.Vpn.ServerUnavailable
            "MASQUE_UNAVAILABLE" -> AppError.Vpn.ConnectionFailed
            "CONFIG_INVALID" -> AppError.Vpn.ConfigInvalid
            "INVALID_PROTOCOL" -> AppError.Vpn.ConfigInvalid
            "NO_SERVERS_AVAILABLE" -> AppError.Vpn.ServerUnavailable
            "PROTOCOL_ERROR" -> AppError.Vpn.ConnectionFailed
            // Null when the owner-slot marker is present, so the install mapper
            // maps it to [AppError.Install.OwnerLimitExceeded] instead.
            "DEVICE_LIMIT_EXCEEDED" ->
                if (carriesMarker(apiError, MARKER_OWNER_MUST_FREE_SLOT, "hint")) null
                else parseDeviceLimitExceeded(apiError)
            "MULTIHOP_FAILED" -> AppError.Vpn.ConnectionFailed
            "INTERNAL_ERROR" -> AppError.Network.ServerError(500, "Internal server error")
            "DEVICE_NOT_FOUND" -> AppError.Vpn.DeviceNotFound
            "DEVICE_ID_REQUIRED" -> AppError.Vpn.UpdateRequired
            "INVALID_DEVICE_ID" -> AppError.Vpn.InvalidDeviceId
            "DEVICE_LIMIT_REACHED" -> parseDeviceLimitExceeded(apiError)
            "DEVICE_REVOKED" -> AppError.Vpn.DeviceRevoked
            "CONNECTION_FAILED" -> AppError.Vpn.ConnectionFailed
            "SERVER_OVERLOADED", "SERVER_UNAVAILABLE", "SERVER_NOT_FOUND" -> AppError.Vpn.ServerUnavailable
            else -> null
        }
    }

    /**
     * Reads the device-limit details. The cap comes from `details.max`, then
     * `details.limit`, then a number in the message.
     */
    private fun parseDeviceLimitExceeded(apiError: ApiErrorDetails): AppError.Vpn.DeviceLimitExceeded {
        // Shared by DEVICE_LIMIT_EXCEEDED and DEVICE_LIMIT_REACHED, so both produce the same error
        // shape.
        val details = apiError.details?.let { jsonObjectOrNull(it) }
        // A missing or blank cleanup token becomes the empty string, not null.
        val cleanupToken = details?.let { stringOrNull(it, "cleanup_token") } ?: ""
        // Example: details {"limit":5} with no max gives 5. With no numeric details and the
        // message "Limit reached (3)", it gives 3 from the message.
        val max = (details?.let { intOrNull(it, "max") })
            ?: (details?.let { intOrNull(it, "limit") })
            ?: extractMaxDevices(apiError.message)
        // Defaults to 0 when the details omit the current count.
        val current = details?.let { intOrNull(it, "current") } ?: 0
        // A non-array devices value gives an empty list. Entries that are not objects, or that
        // lack a non-blank device_id, are dropped rather than failing the whole list.
        val devices = details?.get("devices")?.let { runCatchingArray(it) }
            ?.mapNotNull { element ->
                val obj = jsonObjectOrNull(element) ?: return@mapNotNull null
                val id = stringOrNull(obj, "device_id") ?: return@mapNotNull null
                // Only the id is required; the name falls back to "Unknown device", the OS to
                // empty, and the timestamps stay null.
                DeviceLimitDevice(
                    deviceId = id,
                    deviceName = stringOrNull(obj, "device_name") ?: "Unknown device",
                    deviceOs = stringOrNull(obj, "device_os") ?: "",
                    firstSeenAtIso = stringOrNull(obj, "first_seen_at"),
                    lastSeenAtIso = stringOrNull(obj, "last_seen_at")
                )
            } ?: emptyList()
        return AppError.Vpn.DeviceLimitExceeded(
            max = max,
            current = current,
            cleanupToken = cleanupToken,
            devices = devices
        )
    }

    /**
     * Auth-domain mappings. `FORBIDDEN` maps only on a 403 and `EXPIRED_TOKEN`
     * only on a 401; otherwise they return null. Returns null when the code is
     * not an auth code.
     */
    private fun mapAuthErrorCode(httpCode: Int, apiError: ApiErrorDetails): AppError? {
        // A null return from the guarded FORBIDDEN and EXPIRED_TOKEN branches lets later mappers
        // and the status fallback handle those codes on other statuses.
        return when (apiError.code) {
            "GUEST_NOT_SUPPORTED" -> AppError.Auth.GuestNotSupported
            "UNAUTHORIZED", "TOKEN_EXPIRED" -> AppError.Auth.Unauthorized
            "INVALID_GRANT" -> AppError.Auth.SessionRevoked
            "INVALID_CREDENTIALS" -> AppError.Auth.InvalidCredentials
            "UNAUTHENTICATED" -> AppError.Auth.Unauthorized
            "EMAIL_ALREADY_EXISTS" -> AppError.Auth.EmailAlreadyExists
            "TOO_MANY_ATTEMPTS" -> AppError.Auth.TooManyAttempts
            "FORBIDDEN" -> if (httpCode == HTTP_FORBIDDEN) AppError.Auth.ScopedTokenForbidden else null
            "RATE_LIMIT_EXCEEDED" -> AppError.Auth.TooManyAttempts
            "EMAIL_EXISTS" -> AppError.Auth.EmailAlreadyExists
            "INVALID_ACCOUNT" -> AppError.Auth.InvalidAccountNumber
            "ACCESS_DENIED" -> mapAccessDenied(httpCode, apiError)
            "NOT_OWNER" -> AppError.Auth.NotOwner
            "EXPIRED_TOKEN" -> if (httpCode == HTTP_UNAUTHORIZED) AppError.Cleanup.TokenExpired else null
            "INVALID_SIGNATURE" -> AppError.Auth.Unauthorized
            else -> null
        }
    }

    /**
     * `ACCESS_DENIED` maps to [AppError.Auth.ScopedTokenForbidden] when the
     * device-scoped-token marker is present (`details.reason`, `field` or a bare
     * `message`), or when a 403 carries no `details.reason`; otherwise to
     * [AppError.Auth.Unauthorized].
     */
    private fun mapAccessDenied(httpCode: Int, apiError: ApiErrorDetails): AppError {
        // Reading reason first lets the 403 rule below tell an absent reason apart from a
        // different one.
        val reason = apiError.details?.let { jsonObjectOrNull(it) }?.let { stringOrNull(it, "reason") }
        // The message is compared as a whole after trimming, so a sentence that merely contains
        // the marker does not match.
        val explicitScopeMarker = reason == MARKER_DEVICE_SCOPED_TOKEN ||
            apiError.field == MARKER_DEVICE_SCOPED_TOKEN ||
            apiError.message.trim() == MARKER_DEVICE_SCOPED_TOKEN
        // Examples: a 403 with no reason is a scope refusal. A 403 with reason "other" maps to
        // Unauthorized. A 401 with no marker anywhere also maps to Unauthorized.
        val scopeRefusal = explicitScopeMarker || (reason == null && httpCode == HTTP_FORBIDDEN)
        return if (scopeRefusal) {
            AppError.Auth.ScopedTokenForbidden
        } else {
            AppError.Auth.Unauthorized
        }
    }

    /**
     * Validation-domain mappings. Returns null when the code is not a validation code.
     */
    private fun mapValidationErrorCode(apiError: ApiErrorDetails): AppError? {
        // Reached only after the entitlement, VPN and auth mappers have all returned null for the
        // code.
        return when (apiError.code) {
            "INVALID_EMAIL" -> AppError.Validation.InvalidEmail
            "INVALID_PHONE" -> AppError.Validation.InvalidPhone
            // Carries the failing field name when the server sends a non-blank one.
            "VALIDATION_ERROR" -> AppError.Validation.Invalid(field = apiError.field?.takeIf { it.isNotBlank() })
            "WEAK_PASSWORD" -> AppError.Validation.WeakPassword
            else -> null
        }
    }

    /**
     * Billing-domain mappings. Returns null when the code is not a billing code.
     */
    private fun mapBillingErrorCode(code: String): AppError? {
        // Receives only the code string, since no billing branch reads details or the status.
        return when (code) {
            "INVALID_BODY" -> AppError.Billing.InvalidRequest
            "WHITELIST_PACK_NOT_AVAILABLE" -> AppError.Billing.WhitelistPackUnavailable
            "INVALID_PAYMENT_METHOD" -> AppError.Billing.PaymentMethodUnavailable
            "INVALID_PROVIDER" -> AppError.Billing.ProviderUnavailable
            "PAYMENT_GATEWAY_ERROR" -> AppError.Billing.PaymentGatewayUnavailable
            "BUYER_CONTACT_REQUIRED" -> AppError.Billing.BuyerContactRequired
            "IDEMPOTENCY_CONFLICT" -> AppError.Billing.IdempotencyConflict
            "IDEMPOTENCY_IN_FLIGHT" -> AppError.Billing.CheckoutInProgress
            "PLAN_REQUIRED" -> AppError.Billing.PlanRequired
            "WHITELIST_PACKS_DISABLED" -> AppError.Billing.WhitelistPackUnavailable
            else -> null
        }
    }

    /**
     * Install-domain mappings. `DEVICE_LIMIT_EXCEEDED` maps to
     * [AppError.Install.OwnerLimitExceeded] only when it carries the owner-slot
     * marker; a 410 `EXPIRED_TOKEN` maps to [AppError.Install.CodeExpired].
     */
    private fun mapInstallErrorCode(httpCode: Int, apiError: ApiErrorDetails): AppError? {
        return when {
            // A missing, non-numeric or wrongly typed max falls back to
            // DEFAULT_ACTIVE_INSTALL_CODES.
            apiError.code == "ACTIVE_INSTALL_CODES_LIMIT" ->
                AppError.Install.ActiveCodesLimit(
                    max = apiError.details?.let { jsonObjectOrNull(it) }?.let { intOrNull(it, "max") }
                        ?: DEFAULT_ACTIVE_INSTALL_CODES,
                )
            // A 401 EXPIRED_TOKEN never reaches this branch, because the auth mapper already
            // returned Cleanup.TokenExpired for it.
            httpCode == HTTP_GONE && apiError.code == "EXPIRED_TOKEN" -> AppError.Install.CodeExpired
            // Reached only when the VPN mapper returned null, which happens only when the marker
            // is present, so the else branch is the no-marker case for completeness.
            apiError.code == "DEVICE_LIMIT_EXCEEDED" ->
                if (carriesMarker(apiError, MARKER_OWNER_MUST_FREE_SLOT, "hint"))
                    AppError.Install.OwnerLimitExceeded
                else null
            else -> null
        }
    }

    /**
     * Reinstall-cleanup mappings. Returns null when the code is not a cleanup code.
     */
    private fun mapCleanupErrorCode(apiError: ApiErrorDetails): AppError? {
        // Replayed and already-used tokens share one result, so callers need to handle only one
        // case.
        return when (apiError.code) {
            "TOKEN_REPLAYED", "TOKEN_ALREADY_USED" -> AppError.Cleanup.TokenAlreadyUsed
            "INVALID_TOKEN" -> AppError.Cleanup.InvalidToken
            else -> null
        }
    }

    /**
     * Infrastructure mappings. `AUTH_BACKEND_UNAVAILABLE` and `RATE_LIMITED` carry
     * the Retry-After seconds (0 when absent); `PROTOCOL_UNAVAILABLE` carries the
     * requested protocol from the details. Returns null when the code has no infra branch.
     */
    private fun mapInfraErrorCode(
        apiError: ApiErrorDetails,
        retryAfterHeader: String?,
    ): AppError? {
        // Example for the header: "120" gives 120 in both retry branches. "-5" gives 0 for
        // AUTH_BACKEND_UNAVAILABLE and 1 for RATE_LIMITED. An unparseable value gives 0 for both.
        return when (apiError.code) {
            "RATE_LIMIT_UNAVAILABLE" -> AppError.Network.RateLimitUnavailable
            "AUTH_BACKEND_UNAVAILABLE" -> AppError.Network.AuthBackendUnavailable(
                retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(0L)
                    ?: RETRY_AFTER_WINDOW_UNKNOWN,
            )
            "RATE_LIMITED" -> AppError.Network.RateLimited(
                retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(1L)
                    ?: RETRY_AFTER_WINDOW_UNKNOWN
            )
            // `details.requested` names the refused protocol; "unknown" when absent.
            "PROTOCOL_UNAVAILABLE" -> AppError.Network.ProtocolUnavailable(
                requested = apiError.details?.let { jsonObjectOrNull(it) }
                    ?.let { stringOrNull(it, "requested") }
                    ?: "unknown"
            )
            "FEATURE_UNAVAILABLE" -> AppError.Network.RateLimitUnavailable
            else -> null
        }
    }

    /**
     * Maps a bare HTTP status when no error code applies. A 429 without a usable
     * Retry-After waits [DEFAULT_RETRY_AFTER_SECONDS].
     */
    private fun mapHttpStatusCode(httpCode: Int, retryAfterHeader: String? = null): AppError {
        // Used both for bodies without an envelope and, through the fallback, for unrecognised
        // codes on a 5xx.
        return when (httpCode) {
            // Without a code, a 403 cannot be told apart from a scope refusal, so both statuses
            // become plain Unauthorized.
            HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> AppError.Auth.Unauthorized
            // A bare 410 is treated as an expired install code, matching the 410 EXPIRED_TOKEN
            // branch in the install mapper.
            HTTP_GONE -> AppError.Install.CodeExpired
            // Example: header "0" gives 1, header "30" gives 30, and no header gives 60.
            HTTP_TOO_MANY_REQUESTS -> AppError.Network.RateLimited(
                retryAfterSeconds = retryAfterHeader?.toLongOrNull()?.coerceAtLeast(1L)
                    ?: DEFAULT_RETRY_AFTER_SECONDS
            )
            // Must precede the 5xx range, which would otherwise map 503 to ServerError.
            HTTP_SERVICE_UNAVAILABLE -> AppError.Network.RateLimitUnavailable
            in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX -> AppError.Network.ServerError(httpCode, "Server error")
            else -> AppError.Unknown
        }
    }

    /**
     * Returns null for a null or blank body, invalid JSON, a shape that does not decode, or an
     * envelope without an error object; callers treat all of these as "no error code".
     */
    private fun parseApiErrorBody(errorBody: String?): ApiErrorDetails? {
        if (errorBody.isNullOrBlank()) return null

        // runCatching turns any decode exception into null, so none of the public entry points
        // throws on a malformed body.
        return runCatching {
            val response = json.decodeFromString(ApiErrorResponse.serializer(), errorBody)
            response.error?.let { apiError ->
                // Hoist the response-level requestId onto the error so callers can
                // access it without unwrapping the envelope.
                val effectiveRequestId = apiError.requestId ?: response.requestId
                // The error-level id wins; the top-level id is used only when the error carries
                // none.
                apiError.copy(requestId = effectiveRequestId)
            }
        }.getOrNull()
    }

    // JsonObject accessors
    private fun jsonObjectOrNull(element: JsonElement): JsonObject? = element as? JsonObject

    /**
     * A non-array element makes jsonArray throw, and that throw is caught here and turned into an
     * empty list.
     */
    private fun runCatchingArray(element: JsonElement): List<JsonElement> =
        runCatching { element.jsonArray }.getOrElse { emptyList() }

    /**
     * A nested object or array is not a JsonPrimitive and reads as null, as does a value that does
     * not parse as an Int.
     */
    private fun intOrNull(obj: JsonObject, name: String): Int? = (obj[name] as? JsonPrimitive)?.intOrNull

    /**
     * Blank strings count as absent, so callers' defaults apply to "" and "   " alike.
     */
    private fun stringOrNull(obj: JsonObject, name: String): String? =
        ((obj[name] as? JsonPrimitive))?.contentOrNull?.takeIf { it.isNotBlank() }

    /** Numeric primitives only; a quoted string reads as absent. */
    private fun longOrNull(obj: JsonObject, name: String): Long? =
        (obj[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /** `> 0` — a zero/negative value reads as absent. */
    private fun positiveLongOrNull(obj: JsonObject, name: String): Long? =
        longOrNull(obj, name)?.takeIf { it > 0L }

    /** `>= 0` — `used_bytes` may be 0; a negative value reads as absent. */
    private fun nonNegativeLongOrNull(obj: JsonObject, name: String): Long? =
        longOrNull(obj, name)?.takeIf { it >= 0L }

    /**
     * Example: "Too many devices (5)" gives 5 from the parenthesised form. "Limit is 3" gives 3
     * from the fallback. "(99999999999)" overflows Int in both regexes and gives
     * DEFAULT_MAX_DEVICES.
     */
    private fun extractMaxDevices(message: String): Int {
        // Parse "(N)" format first
        val match = Regex("\\((\\d+)\\)").find(message)
        // Returns at once on a parenthesised number, so a number earlier in the message is ignored
        // in that case.
        match?.groupValues?.get(1)?.toIntOrNull()?.let { return it }

        // Fallback: extract any number from the message
        val numberMatch = Regex("(\\d+)").find(message)
        // Takes the first run of digits in the message, wherever it appears.
        return numberMatch?.groupValues?.get(1)?.toIntOrNull() ?: DEFAULT_MAX_DEVICES
    }

    /**
     * True when [apiError] carries [marker] in its `field`, as its whole trimmed
     * `message`, or under [detailsKey] in its details. Never matched as a
     * substring of the free-text message.
     */
    private fun carriesMarker(apiError: ApiErrorDetails, marker: String, detailsKey: String): Boolean {
        // The checks short-circuit in order: the typed field, the trimmed whole message, then the
        // details key.
        if (apiError.field == marker) return true
        if (apiError.message.trim() == marker) return true
        // If details is not an object, or the key is missing or blank, detail is null and cannot
        // equal the marker.
        val detail = apiError.details?.let { jsonObjectOrNull(it) }?.let { stringOrNull(it, detailsKey) }
        return detail == marker
    }

    // The gateway credential-verdict pair (see [isGatewayCredentialVerdict]); it
    // must match the gateway's strings exactly.
    private const val GATEWAY_CREDENTIAL_VERDICT_CODE = "UNAUTHORIZED"
    /**
     * isGatewayCredentialVerdict compares the message without trimming, so surrounding whitespace
     * makes the check fail.
     */
    private const val GATEWAY_CREDENTIAL_VERDICT_MESSAGE =
        "Invalid or missing authorization token"
}
