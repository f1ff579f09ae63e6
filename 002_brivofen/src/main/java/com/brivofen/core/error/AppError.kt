/*
 * Defines a closed set of application failures as exceptions, grouped into nested sealed families
 * for network, auth, validation, install, billing, VPN and cleanup errors, plus one catch-all
 * Unknown. Each case passes a fixed or interpolated code and a readable message up to AppError,
 * which hands the message to Exception. No case shown passes a cause, so cause stays null. Codes
 * are not unique across cases, so callers that need the exact failure should match on the type,
 * not the code.
 */
package com.brivofen.core.error

/**
 * code is a machine-readable identifier kept apart from message, and several cases share one:
 * "EXPIRED_TOKEN" is used by Install.CodeExpired and Cleanup.TokenExpired, and
 * "DEVICE_LIMIT_EXCEEDED" by Install.OwnerLimitExceeded and Vpn.DeviceLimitExceeded.
 */
sealed class AppError(
    open val code: String,
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    // NETWORK
    sealed class Network(code: String, message: String) : AppError(code, message) {
        /**
         * Data objects are singletons that are also Throwables, so each one's stack trace is
         * recorded once, when the object is first initialized, not at each throw site; this holds
         * for every data object below.
         */
        data object NoConnection : Network("NO_CONNECTION", "No internet connection")
        data object Timeout : Network("TIMEOUT", "Request timeout")
        /**
         * Data-class cases get equals and hashCode from their constructor properties, so two
         * ProtocolUnavailable("x") instances compare equal, while plain exceptions compare by
         * identity.
         */
        data class ProtocolUnavailable(
            val requested: String,
        ) : Network(
            "PROTOCOL_UNAVAILABLE",
            "Protocol $requested is not available on this server"
        )

        /**
         * The code embeds the HTTP status, so ServerError(503, ...) yields "SERVER_ERROR_503".
         * message is redeclared as a constructor property, so it takes part in equality along with
         * httpCode.
         */
        data class ServerError(val httpCode: Int, override val message: String) : Network(
            "SERVER_ERROR_$httpCode",
            message
        )

        /**
         * retryAfterSeconds is written into the message, so 30 gives "Too many requests. Retry
         * after 30 seconds".
         */
        data class RateLimited(
            val retryAfterSeconds: Long,
        ) : Network(
            "RATE_LIMITED",
            "Too many requests. Retry after $retryAfterSeconds seconds"
        )

        data object RateLimitUnavailable : Network(
            "RATE_LIMIT_UNAVAILABLE",
            "Rate limit service unavailable"
        )

        /**
         * Unlike RateLimited, retryAfterSeconds is kept only as a field and does not appear in the
         * message.
         */
        data class AuthBackendUnavailable(
            val retryAfterSeconds: Long,
        ) : Network(
            "AUTH_BACKEND_UNAVAILABLE",
            "Authentication backend unavailable"
        )
    }

    // AUTH
    sealed class Auth(code: String, message: String) : AppError(code, message) {
        data object Unauthorized : Auth("UNAUTHORIZED", "Session expired")
        data object InvalidCredentials : Auth("INVALID_CREDENTIALS", "Invalid email or password")
        data object EmailAlreadyExists : Auth("EMAIL_EXISTS", "Email already registered")
        data object TooManyAttempts : Auth("TOO_MANY_ATTEMPTS", "Too many attempts")
        data object InvalidAccountNumber : Auth("INVALID_ACCOUNT", "Invalid account number")
        /**
         * ScopedTokenForbidden and ScopeMissing share the code "ACCESS_DENIED", so only their
         * types and messages tell them apart.
         */
        data object ScopedTokenForbidden : Auth(
            "ACCESS_DENIED",
            "This device cannot manage settings"
        )
        data object ScopeMissing : Auth(
            "ACCESS_DENIED",
            "Session is missing required scope"
        )
        data object NotOwner : Auth(
            "NOT_OWNER",
            "You don't own this device"
        )
        data object GuestNotSupported : Auth(
            "GUEST_NOT_SUPPORTED",
            "Guest accounts cannot manage devices"
        )
        data object SessionRevoked : Auth("INVALID_GRANT", "Session was revoked")
    }

    // VALIDATION
    sealed class Validation(code: String, message: String) : AppError(code, message) {
        data object InvalidEmail : Validation("INVALID_EMAIL", "Invalid email format")
        data object WeakPassword : Validation("WEAK_PASSWORD", "Password too weak")
        data object InvalidPhone : Validation("INVALID_PHONE", "Invalid phone format")
        /**
         * field may be null and is left out of the message, which is always "Validation failed";
         * read the property to learn which input was rejected.
         */
        data class Invalid(val field: String?) : Validation("VALIDATION_ERROR", "Validation failed")
    }

    sealed class Install(code: String, message: String) : AppError(code, message) {
        data object CodeExpired : Install(
            "EXPIRED_TOKEN",
            "Install code expired"
        )
        data object FullSessionRequired : Install(
            "FULL_SESSION_REQUIRED",
            "Full account sign-in is unavailable"
        )
        /**
         * This case shares its code with Vpn.DeviceLimitExceeded but carries no counts or device
         * list.
         */
        data object OwnerLimitExceeded : Install(
            "DEVICE_LIMIT_EXCEEDED",
            "Owner must free a slot first"
        )
        /**
         * max is shown in the message, so 3 gives "Active install codes limit (3) reached".
         */
        data class ActiveCodesLimit(
            val max: Int,
        ) : Install(
            "ACTIVE_INSTALL_CODES_LIMIT",
            "Active install codes limit ($max) reached"
        )
    }

    // BILLING
    sealed class Billing(code: String, message: String) : AppError(code, message) {
        data object PlanRequired : Billing("PLAN_REQUIRED", "Plan is required")
        data object IdempotencyConflict : Billing(
            "IDEMPOTENCY_CONFLICT",
            "Idempotency key reused with a different body"
        )
        data object CheckoutInProgress : Billing(
            "IDEMPOTENCY_IN_FLIGHT",
            "Checkout is already in progress"
        )
        data object PaymentGatewayUnavailable : Billing(
            "PAYMENT_GATEWAY_ERROR",
            "Payment gateway is unavailable"
        )
        data object ProviderUnavailable : Billing(
            "INVALID_PROVIDER",
            "Payment provider is not available"
        )
        data object PaymentMethodUnavailable : Billing(
            "INVALID_PAYMENT_METHOD",
            "Payment method is not available"
        )
        data object BuyerContactRequired : Billing(
            "BUYER_CONTACT_REQUIRED",
            "Email or phone is required by tax law"
        )
        data object InvalidRequest : Billing("INVALID_BODY", "Checkout request was rejected")

        /**
         * Every Store case uses a code prefixed "GOOGLE_PLAY_", which keeps them apart from the
         * checkout cases above.
         */
        data object StoreUnavailable : Billing(
            "GOOGLE_PLAY_BILLING_UNAVAILABLE",
            "Google Play billing is unavailable"
        )
        data object StoreNotSupported : Billing(
            "GOOGLE_PLAY_NOT_SUPPORTED",
            "Google Play purchase is not supported"
        )
        data object StoreItemUnavailable : Billing(
            "GOOGLE_PLAY_ITEM_UNAVAILABLE",
            "This plan is unavailable in Google Play"
        )
        data object StoreError : Billing(
            "GOOGLE_PLAY_ERROR",
            "Google Play did not respond"
        )
        data object StoreOtherAccount : Billing(
            "GOOGLE_PLAY_OTHER_ACCOUNT",
            "The purchase belongs to another account"
        )
        data object StoreDisabled : Billing(
            "GOOGLE_PLAY_DISABLED",
            "Google Play purchases are switched off"
        )
        data object StorePaymentDeclined : Billing(
            "GOOGLE_PLAY_PAYMENT_DECLINED",
            "The payment was declined"
        )
        data object StorePurchasePending : Billing(
            "GOOGLE_PLAY_PURCHASE_PENDING",
            "The purchase is pending in Google Play"
        )
    }

    // VPN
    sealed class Vpn(code: String, message: String) : AppError(code, message) {

        /**
         * The message shows current over max, so current 5 and max 5 give "5/5 active devices
         * reached". cleanupToken and devices are kept only as fields, and the device list is part
         * of equality.
         */
        data class DeviceLimitExceeded(
            val current: Int,
            val max: Int,
            val cleanupToken: String,
            val devices: List<DeviceLimitDevice>
        ) : Vpn("DEVICE_LIMIT_EXCEEDED", "$current/$max active devices reached")

        data object DeviceRevoked : Vpn("DEVICE_REVOKED", "Device was removed remotely")
        data object InvalidDeviceId : Vpn("INVALID_DEVICE_ID", "Invalid device id")
        data object CannotRevokeSelf : Vpn("INVALID_TARGET", "Cannot revoke this device")
        data object DeviceNotFound : Vpn("DEVICE_NOT_FOUND", "Device not found")
        data object UpdateRequired : Vpn("DEVICE_ID_REQUIRED", "App update required")
        data object ServerUnavailable : Vpn("SERVER_UNAVAILABLE", "Server unavailable")

        /**
         * Both parameters have defaults, so PremiumRequired() reads "...for a premium server".
         * regionChange never changes the message.
         */
        data class PremiumRequired(
            val serverTier: String = "premium",
            val regionChange: Boolean = false,
        ) : Vpn("PREMIUM_REQUIRED", "Premium subscription required for a $serverTier server")

        /**
         * Every field is nullable and defaults to null, so this case can be built with no details.
         * The message is fixed and shows none of them.
         */
        data class WhitelistQuotaExceeded(
            val limitBytes: Long? = null,
            val usedBytes: Long? = null,
            val resetsAtEpochSeconds: Long? = null,
            val windowStartEpochSeconds: Long? = null,
            val leg: String? = null,
        ) : Vpn(
            "WHITELIST_QUOTA_EXCEEDED",
            "The whitelist traffic allowance for this period is used up"
        )

        /**
         * As an example, minLoadPercent 92 and freePoolCeilingPercent 85 give "All free servers
         * are above 85% load (best is 92%)".
         */
        data class FreeServersBusy(
            val minLoadPercent: Int,
            val freePoolCeilingPercent: Int,
        ) : Vpn(
            "FREE_SERVERS_BUSY",
            "All free servers are above $freePoolCeilingPercent% load (best is $minLoadPercent%)"
        )
        data object ConfigInvalid : Vpn("CONFIG_INVALID", "Invalid VPN configuration")
        data object EmptySiteWhitelist : Vpn(
            "EMPTY_SITE_WHITELIST",
            "Split tunneling whitelist is empty"
        )
        data object LocalPortBusy : Vpn(
            "LOCAL_PORT_BUSY",
            "The local tunnel port is already in use"
        )
        /**
         * ", error N" is added to the message only when osErrorCode is non-null. With 5 the
         * message ends ", error 5)"; with null it ends right after the string form of kind.
         */
        data class EngineBlocked(
            val kind: EngineBlockKind,
            val osErrorCode: Int? = null,
        ) : Vpn(
            "ENGINE_BLOCKED",
            "The VPN engine could not be started ($kind${osErrorCode?.let { ", error $it" } ?: ""})"
        )
        data object EngineStalled : Vpn(
            "ENGINE_STALLED",
            "The VPN engine did not start in time"
        )
        data object TrafficIntercepted : Vpn(
            "TRAFFIC_INTERCEPTED",
            "Encrypted traffic is being intercepted on this computer or network"
        )
        data object NoTunnelTraffic : Vpn(
            "NO_TUNNEL_TRAFFIC",
            "No server carried traffic through the tunnel"
        )
        /**
         * reason goes into the message through its string form.
         */
        data class SystemProxyUnavailable(
            val reason: SystemProxyReason,
        ) : Vpn(
            "SYSTEM_PROXY_UNAVAILABLE",
            "Could not route this computer's traffic into the tunnel ($reason)"
        )
        data object ConnectionFailed : Vpn("CONNECTION_FAILED", "VPN connection failed")
        data object ConnectionLost : Vpn("CONNECTION_LOST", "VPN connection lost")
    }

    sealed class Cleanup(code: String, message: String) : AppError(code, message) {
        /**
         * Each Cleanup case has no parameters, so the token value that failed is not kept on the
         * error.
         */
        data object InvalidToken : Cleanup("INVALID_TOKEN", "Invalid cleanup token")
        data object TokenExpired : Cleanup("EXPIRED_TOKEN", "Cleanup token expired")
        data object TokenAlreadyUsed : Cleanup("TOKEN_ALREADY_USED", "Cleanup token already used")
    }

    // UNKNOWN
    data object Unknown : AppError("UNKNOWN", "Unknown error")
}
