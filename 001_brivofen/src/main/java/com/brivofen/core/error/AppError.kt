package com.brivofen.core.error

/** Typed domain errors. Never parse exception messages — switch on subtype. */
sealed class AppError(
    val code: String,
    override val message: String,
    override val cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Subtypes pass only a code and a message, so cause is always null for every VPN error.
     */
    sealed class Vpn(code: String, message: String) : AppError(code, message) {
        /**
         * Equality covers all four fields, including the token and the device list. The message
         * shows counts only: current 3 and max 3 give "3/3 active devices reached".
         */
        data class DeviceLimitExceeded(
            val current: Int,
            val max: Int,
            /** Cleanup token for freeing a slot */
            val cleanupToken: String,
            /** Which devices hold the slots */
            val devices: List<DeviceLimitDevice>,
        ) : Vpn("DEVICE_LIMIT_EXCEEDED", "$current/$max active devices reached")

        data object DeviceRevoked : Vpn("DEVICE_REVOKED", "Device was removed remotely")
        data object InvalidDeviceId : Vpn("INVALID_DEVICE_ID", "Invalid device id")
        /**
         * The code is "INVALID_TARGET", not a name derived from the subtype.
         */
        data object CannotRevokeSelf : Vpn("INVALID_TARGET", "Cannot revoke this device")
        data object DeviceNotFound : Vpn("DEVICE_NOT_FOUND", "Device not found")
        /**
         * The code is "DEVICE_ID_REQUIRED" while the message asks for an app update. Callers
         * keying on the code see the device id wording, not the update wording.
         */
        data object UpdateRequired : Vpn("DEVICE_ID_REQUIRED", "App update required")
        data object ServerUnavailable : Vpn("SERVER_UNAVAILABLE", "Server unavailable")
        /**
         * With both defaults the message reads "Premium subscription required for a premium
         * server". regionChange never appears in the message.
         */
        data class PremiumRequired(
            val serverTier: String = "premium",
            val regionChange: Boolean = false,
        ) : Vpn(
            "PREMIUM_REQUIRED",
            "Premium subscription required for a $serverTier server",
        )

        /**
         * Every free server is above the load ceiling
         * ([freePoolCeilingPercent]); [minLoadPercent] is the lowest load seen.
         */
        data class FreeServersBusy(
            val minLoadPercent: Int,
            val freePoolCeilingPercent: Int,
        ) : Vpn(
            "FREE_SERVERS_BUSY",
            "All free servers are above $freePoolCeilingPercent% load (best is $minLoadPercent%)",
        )
        data object ConfigInvalid : Vpn("CONFIG_INVALID", "Invalid VPN configuration")

        data object EmptySiteWhitelist :
            Vpn("EMPTY_SITE_WHITELIST", "Split tunneling whitelist is empty")

        /** The system proxy could not be applied, so traffic did not enter the tunnel. */
        data class SystemProxyUnavailable(val reason: SystemProxyReason) : Vpn(
            "SYSTEM_PROXY_UNAVAILABLE",
            "Could not route this computer's traffic into the tunnel ($reason)",
        )

        data object LocalPortBusy : Vpn(
            "LOCAL_PORT_BUSY",
            "The local tunnel port is already in use",
        )

        /**
         * The VPN engine was blocked from starting. [kind] tells what blocked it;
         * [osErrorCode] is the OS error code, when known.
         */
        data class EngineBlocked(
            val kind: EngineBlockKind,
            val osErrorCode: Int? = null,
        ) : Vpn(
            "ENGINE_BLOCKED",
            "The VPN engine could not be started ($kind${osErrorCode?.let { ", error $it" } ?: ""})",
        )

        /** The VPN engine did not reach its running state in time. */
        data object EngineStalled : Vpn(
            "ENGINE_STALLED",
            "The VPN engine did not start in time",
        )

        /** Encrypted tunnel traffic is being intercepted on this computer or network. */
        data object TrafficIntercepted : Vpn(
            "TRAFFIC_INTERCEPTED",
            "Encrypted traffic is being intercepted on this computer or network",
        )

        /** No server carried traffic through the tunnel. Distinct from ConnectionFailed. */
        data object NoTunnelTraffic : Vpn(
            "NO_TUNNEL_TRAFFIC", "No server carried traffic through the tunnel",
        )

        data object ConnectionFailed : Vpn("CONNECTION_FAILED", "VPN connection failed")
        data object ConnectionLost : Vpn("CONNECTION_LOST", "VPN connection lost")
    }

    sealed class Auth(code: String, message: String) : AppError(code, message) {
        data object InvalidCredentials : Auth("INVALID_CREDENTIALS", "Invalid email or password")
        data object EmailAlreadyExists : Auth("EMAIL_EXISTS", "Email already registered")
        data object TooManyAttempts : Auth("TOO_MANY_ATTEMPTS", "Too many attempts")
        data object Unauthorized : Auth("UNAUTHORIZED", "Session expired")
        data object InvalidAccountNumber : Auth("INVALID_ACCOUNT", "Invalid account number")
        /**
         * Shares the code "ACCESS_DENIED" with ScopeMissing. Only the subtype and message tell
         * them apart.
         */
        data object ScopedTokenForbidden : Auth(
            "ACCESS_DENIED",
            "This device cannot manage settings",
        )
        /** The session lacks a scope the request needs */
        data object ScopeMissing : Auth("ACCESS_DENIED", "Session is missing required scope")
        data object NotOwner : Auth("NOT_OWNER", "You don't own this device")
        /**
         * The code is "INVALID_GRANT", so matching on the subtype is the stable way to detect a
         * revoked session.
         */
        data object SessionRevoked : Auth("INVALID_GRANT", "Session was revoked")
        data object GuestNotSupported : Auth(
            "GUEST_NOT_SUPPORTED",
            "Guest accounts cannot manage devices",
        )
    }

    sealed class Install(code: String, message: String) : AppError(code, message) {
        /**
         * Shares the code "DEVICE_LIMIT_EXCEEDED" with Vpn.DeviceLimitExceeded, so the code string
         * alone does not tell the two apart. Match on the subtype instead.
         */
        data object OwnerLimitExceeded : Install(
            "DEVICE_LIMIT_EXCEEDED",
            "Owner must free a slot first",
        )
        /**
         * Shares the code "EXPIRED_TOKEN" with Cleanup.TokenExpired.
         */
        data object CodeExpired : Install("EXPIRED_TOKEN", "Install code expired")

        /** The account holds too many active install codes; [max] is the limit. */
        data class ActiveCodesLimit(val max: Int) : Install(
            "ACTIVE_INSTALL_CODES_LIMIT",
            "Active install codes limit ($max) reached",
        )

        /** Install sign-in is unavailable; a full account sign-in is needed. */
        data object FullSessionRequired : Install(
            "FULL_SESSION_REQUIRED",
            "Full account sign-in is unavailable",
        )
    }

    /**
     * Errors that carry a value are data classes compared by their fields. The rest are
     * singletons.
     */
    sealed class Network(code: String, message: String) : AppError(code, message) {
        data object NoConnection : Network("NO_CONNECTION", "No internet connection")
        data object Timeout : Network("TIMEOUT", "Request timeout")
        /**
         * The code embeds the HTTP status, so 503 gives "SERVER_ERROR_503" and codes for this
         * subtype are not a fixed set. The message comes from the caller rather than being fixed
         * here.
         */
        data class ServerError(val httpCode: Int, override val message: String) :
            Network("SERVER_ERROR_$httpCode", message)

        /**
         * retryAfterSeconds appears in the message, so 30 gives "Too many requests. Retry after 30
         * seconds".
         */
        data class RateLimited(val retryAfterSeconds: Long) : Network(
            "RATE_LIMITED",
            "Too many requests. Retry after $retryAfterSeconds seconds",
        )

        /** The rate limit service itself is unavailable; distinct from [RateLimited]. */
        data object RateLimitUnavailable :
            Network("RATE_LIMIT_UNAVAILABLE", "Rate limit service unavailable")

        /**
         * The authentication backend is unavailable. [retryAfterSeconds] tells
         * the client how long to back off.
         */
        data class AuthBackendUnavailable(val retryAfterSeconds: Long) :
            Network("AUTH_BACKEND_UNAVAILABLE", "Authentication backend unavailable")

        /** The [requested] protocol is not available on this server. */
        data class ProtocolUnavailable(val requested: String) :
            Network("PROTOCOL_UNAVAILABLE", "Protocol $requested is not available on this server")
    }

    sealed class Validation(code: String, message: String) : AppError(code, message) {
        data object InvalidEmail : Validation("INVALID_EMAIL", "Invalid email format")
        data object WeakPassword : Validation("WEAK_PASSWORD", "Password too weak")
        data object InvalidPhone : Validation("INVALID_PHONE", "Invalid phone format")
        /**
         * field may be null and is left out of the message. Read it from the instance.
         */
        data class Invalid(val field: String?) : Validation("VALIDATION_ERROR", "Validation failed")
    }

    /** Payment creation errors, one subtype per reason. */
    sealed class Billing(code: String, message: String) : AppError(code, message) {
        /** The checkout request was rejected. */
        data object InvalidRequest : Billing("INVALID_BODY", "Checkout request was rejected")

        /** The idempotency key was reused with a different request body. */
        data object IdempotencyConflict :
            Billing("IDEMPOTENCY_CONFLICT", "Idempotency key reused with a different body")

        /** Another checkout attempt with the same key is still in progress. */
        data object CheckoutInProgress :
            Billing("IDEMPOTENCY_IN_FLIGHT", "Checkout is already in progress")

        /** The payment gateway is unavailable. */
        data object PaymentGatewayUnavailable :
            Billing("PAYMENT_GATEWAY_ERROR", "Payment gateway is unavailable")

        /** The payment provider is not available. */
        data object ProviderUnavailable :
            Billing("INVALID_PROVIDER", "Payment provider is not available")

        /** The payment method is not available. */
        data object PaymentMethodUnavailable :
            Billing("INVALID_PAYMENT_METHOD", "Payment method is not available")

        /** No plan was given. */
        data object PlanRequired : Billing("PLAN_REQUIRED", "Plan is required")

        /** An email or a phone is required. */
        data object BuyerContactRequired :
            Billing("BUYER_CONTACT_REQUIRED", "Email or phone is required by tax law")
    }

    sealed class Cleanup(code: String, message: String) : AppError(code, message) {
        data object InvalidToken : Cleanup("INVALID_TOKEN", "Invalid cleanup token")
        data object TokenExpired : Cleanup("EXPIRED_TOKEN", "Cleanup token expired")
        data object TokenAlreadyUsed : Cleanup("TOKEN_ALREADY_USED", "Cleanup token already used")
    }

    /**
     * Unknown sits directly under AppError, outside every category, so a when over the categories
     * must handle it as its own branch.
     */
    data object Unknown : AppError("UNKNOWN", "Unknown error")
}
