/*
 * Defines the closed set of failures the app reports, each an Exception that can be thrown or
 * returned and carries a code string alongside a readable message. The root sealed class holds
 * code, message and cause. Nested sealed groups for auth, install, validation, network, VPN,
 * billing and cleanup fix only the code and the message. Each leaf is either a data object for a
 * fixed failure or a data class whose fields hold details, and some of those fields feed the
 * message text. Because every level is sealed, a when over AppError or one of its groups can be
 * exhaustive, and adding a leaf makes such when expressions fail to compile until they handle it.
 */
package com.brivofen.core.error

/**
 * message replaces Throwable's nullable message with a non-null one and is also passed to
 * Exception, so the property and getMessage agree. None of the groups declared here forward a
 * cause, so their instances keep cause as null. code is not unique across the hierarchy:
 * ACCESS_DENIED, DEVICE_LIMIT_EXCEEDED and EXPIRED_TOKEN each belong to two leaves, so mapping a
 * code back to a type also needs the group.
 */
sealed class AppError(
    val code: String,
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    // ===== AUTH =====
    sealed class Auth(code: String, message: String) : AppError(code, message) {
        /**
         * Leaves declared as data object are single shared instances that print as their bare
         * name. Leaves declared as data class compare by their constructor fields and print those
         * fields.
         */
        data object InvalidCredentials : Auth("INVALID_CREDENTIALS", "Invalid email or password")
        data object EmailAlreadyExists : Auth("EMAIL_EXISTS", "Email already registered")
        data object TooManyAttempts : Auth("TOO_MANY_ATTEMPTS", "Too many attempts")
        data object InvalidAccountNumber : Auth("INVALID_ACCOUNT", "Invalid account number")
        /**
         * Shares ACCESS_DENIED with ScopeMissing below, so only the type and the message tell the
         * two apart.
         */
        data object ScopedTokenForbidden : Auth("ACCESS_DENIED", "This device cannot manage settings")
        data object ScopeMissing : Auth("ACCESS_DENIED", "Session is missing required scope")
        data object Unauthorized : Auth("UNAUTHORIZED", "Session expired")
        data object NotOwner : Auth("NOT_OWNER", "You don't own this device")
        data object GuestNotSupported : Auth("GUEST_NOT_SUPPORTED", "Guest accounts cannot manage devices")
        /**
         * The code INVALID_GRANT does not echo the object's name, so searching for the name will
         * not find places that work with the raw code.
         */
        data object SessionRevoked : Auth("INVALID_GRANT", "Session was revoked")
    }

    sealed class Install(code: String, message: String) : AppError(code, message) {
        /**
         * Its code DEVICE_LIMIT_EXCEEDED is the same as Vpn.DeviceLimitExceeded, which, unlike
         * this object, carries counts, a token and a device list.
         */
        data object OwnerLimitExceeded : Install("DEVICE_LIMIT_EXCEEDED", "Owner must free a slot first")
        data object FullSessionRequired : Install("FULL_SESSION_REQUIRED", "Full account sign-in is unavailable")
        /**
         * Uses EXPIRED_TOKEN, the same code as Cleanup.TokenExpired.
         */
        data object CodeExpired : Install("EXPIRED_TOKEN", "Install code expired")
        /**
         * The limit is built into the message, so ActiveCodesLimit(5) reads Active install codes
         * limit (5) reached, and two instances are equal only when max matches.
         */
        data class ActiveCodesLimit(val max: Int) : Install("ACTIVE_INSTALL_CODES_LIMIT", "Active install codes limit ($max) reached")
    }

    // ===== VALIDATION =====
    sealed class Validation(code: String, message: String) : AppError(code, message) {
        /**
         * field may be null and never reaches the message, which is always Validation failed; it
         * is kept only as data on the instance and in equality.
         */
        data class Invalid(val field: String?) : Validation("VALIDATION_ERROR", "Validation failed")
        data object InvalidEmail : Validation("INVALID_EMAIL", "Invalid email format")
        data object WeakPassword : Validation("WEAK_PASSWORD", "Password too weak")
        data object InvalidPhone : Validation("INVALID_PHONE", "Invalid phone format")
    }

    // ===== NETWORK =====
    sealed class Network(code: String, message: String) : AppError(code, message) {
        data object NoConnection : Network("NO_CONNECTION", "No internet connection")
        /**
         * The HTTP status is appended to the code, so httpCode 503 gives SERVER_ERROR_503. The
         * caller supplies the message, and as a constructor property it also takes part in
         * equality, so ServerError(500, a) and ServerError(500, b) differ.
         */
        data class ServerError(val httpCode: Int, override val message: String) : Network("SERVER_ERROR_$httpCode", message)
        /**
         * The wait is both a field and part of the text: retryAfterSeconds 30 gives Too many
         * requests. Retry after 30 seconds.
         */
        data class RateLimited(val retryAfterSeconds: Long) : Network("RATE_LIMITED", "Too many requests. Retry after $retryAfterSeconds seconds")
        /**
         * Unlike RateLimited, the retry delay stays out of the message and can be read only from
         * the field.
         */
        data class AuthBackendUnavailable(val retryAfterSeconds: Long) : Network("AUTH_BACKEND_UNAVAILABLE", "Authentication backend unavailable")
        data object RateLimitUnavailable : Network("RATE_LIMIT_UNAVAILABLE", "Rate limit service unavailable")
        data object Timeout : Network("TIMEOUT", "Request timeout")
        /** Client requested a tunnel protocol the server does not publish. */
        data class ProtocolUnavailable(val requested: String) :
            Network("PROTOCOL_UNAVAILABLE", "Protocol $requested is not available on this server")
    }

    // ===== VPN =====
    sealed class Vpn(code: String, message: String) : AppError(code, message) {
        data object ConnectionFailed : Vpn("CONNECTION_FAILED", "VPN connection failed")
        data object ServerUnavailable : Vpn("SERVER_UNAVAILABLE", "Server unavailable")
        data object ConfigInvalid : Vpn("CONFIG_INVALID", "Invalid VPN configuration")
        data object EmptySiteWhitelist : Vpn("EMPTY_SITE_WHITELIST", "Split tunneling whitelist is empty")
        data object MasqueNotOffered : Vpn("MASQUE_NOT_OFFERED", "This server does not offer MASQUE")
        data object NoMasqueServers : Vpn("NO_MASQUE_SERVERS", "No available server offers MASQUE")
        /**
         * Only serverTier reaches the message, so with the defaults it reads Premium subscription
         * required for a premium server; regionChange is data alone.
         */
        data class PremiumRequired(
            val serverTier: String = "premium",
            val regionChange: Boolean = false
        ) : Vpn("PREMIUM_REQUIRED", "Premium subscription required for a $serverTier server")
        /** The whitelist quota of the current leg/period is spent. */
        data class WhitelistQuotaExceeded(
            val limitBytes: Long? = null,
            val usedBytes: Long? = null,
            val resetsAtEpochSeconds: Long? = null,
            val windowStartEpochSeconds: Long? = null,
            val leg: String? = null,
            val plan: String? = null
        ) : Vpn(
            "WHITELIST_QUOTA_EXCEEDED",
            "The whitelist traffic allowance for this period is used up"
        )
        /** Whitelist-only device needs a monthly free allowance claim. */
        data class WhitelistFreeClaimRequired(
            val limitBytes: Long? = null,
            val windowStartEpochSeconds: Long? = null,
            val resetsAtEpochSeconds: Long? = null
        ) : Vpn(
            "WHITELIST_FREE_CLAIM_REQUIRED",
            "This month's free whitelist allowance has not been claimed"
        )
        /** The installation already consumed this month's free allowance. */
        data class WhitelistFreeDeviceUsed(
            val resetsAtEpochSeconds: Long? = null
        ) : Vpn(
            "WHITELIST_FREE_DEVICE_USED",
            "This device already received this month's free whitelist allowance"
        )
        /** Free whitelist mode was requested by a Premium account. */
        data object WhitelistFreeNotApplicable : Vpn(
            "WHITELIST_FREE_NOT_APPLICABLE",
            "Premium includes its own whitelist allowance"
        )
        /** The free whitelist allowance is not offered on this device. */
        data object WhitelistFreeUnavailable : Vpn(
            "WHITELIST_FREE_UNAVAILABLE",
            "The free whitelist allowance is not available on this device"
        )
        /**
         * The message is built from the two counts, so current 3 and max 3 give 3/3 active devices
         * reached. cleanupToken and devices stay out of the text, but as constructor fields all
         * four count in equality.
         */
        data class DeviceLimitExceeded(
            val current: Int,
            val max: Int,
            val cleanupToken: String,
            val devices: List<DeviceLimitDevice>
        ) : Vpn("DEVICE_LIMIT_EXCEEDED", "$current/$max active devices reached")
        data object DeviceRevoked : Vpn("DEVICE_REVOKED", "Device was removed remotely")
        data object InvalidDeviceId : Vpn("INVALID_DEVICE_ID", "Invalid device id")
        data object DeviceNotFound : Vpn("DEVICE_NOT_FOUND", "Device not found")
        /**
         * The code INVALID_TARGET differs from the object's name, as DEVICE_ID_REQUIRED does for
         * UpdateRequired below.
         */
        data object CannotRevokeSelf : Vpn("INVALID_TARGET", "Cannot revoke this device")
        data object UpdateRequired : Vpn("DEVICE_ID_REQUIRED", "App update required")
        /**
         * Every server in the selected free pool is above the load ceiling.
         * [minLoadPercent] is the load of the least-loaded server.
         */
        data class FreeServersBusy(
            val minLoadPercent: Int,
            val freePoolCeilingPercent: Int
        ) : Vpn(
            "FREE_SERVERS_BUSY",
            "All free servers are above $freePoolCeilingPercent% load (best is $minLoadPercent%)"
        )

        /**
         * Local system-wide routing into the tunnel could not be set up on
         * this computer.
         */
        data class SystemProxyUnavailable(
            val reason: SystemProxyReason
        ) : Vpn(
            "SYSTEM_PROXY_UNAVAILABLE",
            "Could not route this computer's traffic into the tunnel ($reason)"
        )

        data object LocalPortBusy : Vpn(
            "LOCAL_PORT_BUSY",
            "The local tunnel port is already in use"
        )

        /**
         * The local engine could not be started on the user's device;
         * [osErrorCode] carries the OS error when one is known.
         */
        data class EngineBlocked(
            val kind: EngineBlockKind,
            val osErrorCode: Int? = null
        ) : Vpn(
            "ENGINE_BLOCKED",
            "The VPN engine could not be started ($kind${osErrorCode?.let { ", error $it" } ?: ""})"
        )

        /** The engine did not start in time. */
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
         * A separate leaf from ConnectionFailed, with its own code CONNECTION_LOST, so a branch
         * matching one does not catch the other.
         */
        data object ConnectionLost : Vpn("CONNECTION_LOST", "VPN connection lost")
    }

    // ===== BILLING =====
    sealed class Billing(code: String, message: String) : AppError(code, message) {
        /**
         * Several billing codes do not follow the object names. InvalidRequest maps to
         * INVALID_BODY, CheckoutInProgress to IDEMPOTENCY_IN_FLIGHT, ProviderUnavailable to
         * INVALID_PROVIDER and PaymentGatewayUnavailable to PAYMENT_GATEWAY_ERROR.
         */
        data object InvalidRequest : Billing("INVALID_BODY", "Checkout request was rejected")
        data object PlanRequired : Billing("PLAN_REQUIRED", "Plan is required")
        /**
         * Per its message, this covers an idempotency key reused with a different body, which is a
         * distinct code from the in-flight case on the next leaf.
         */
        data object IdempotencyConflict : Billing("IDEMPOTENCY_CONFLICT", "Idempotency key reused with a different body")
        data object CheckoutInProgress : Billing("IDEMPOTENCY_IN_FLIGHT", "Checkout is already in progress")
        data object ProviderUnavailable : Billing("INVALID_PROVIDER", "Payment provider is not available")
        data object PaymentMethodUnavailable : Billing("INVALID_PAYMENT_METHOD", "Payment method is not available")
        data object BuyerContactRequired : Billing("BUYER_CONTACT_REQUIRED", "Email or phone is required by tax law")
        data object PaymentGatewayUnavailable : Billing("PAYMENT_GATEWAY_ERROR", "Payment gateway is unavailable")

        /** The traffic pack offer is not on sale. */
        data object WhitelistPackUnavailable : Billing(
            "WHITELIST_PACK_NOT_AVAILABLE",
            "This traffic pack is not on sale"
        )

        data object WhitelistPackPremiumRequired : Billing(
            "WHITELIST_PACK_PREMIUM_REQUIRED",
            "Traffic packs need an active Premium subscription"
        )

        /**
         * The Store leaves are the Google Play set: each code carries a GOOGLE_PLAY_ prefix while
         * the object names say only Store. The App Store set below mirrors them with APP_STORE_
         * codes.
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

        // Apple App Store

        data object AppStoreUnavailable : Billing(
            "APP_STORE_UNAVAILABLE",
            "In-App Purchase is unavailable"
        )
        data object AppStoreNotAllowed : Billing(
            "APP_STORE_NOT_ALLOWED",
            "Purchases are not allowed on this device"
        )
        data object AppStoreItemUnavailable : Billing(
            "APP_STORE_ITEM_UNAVAILABLE",
            "This subscription is unavailable in the App Store"
        )
        data object AppStoreError : Billing(
            "APP_STORE_ERROR",
            "The App Store did not respond"
        )
        data object AppStoreOtherAccount : Billing(
            "APP_STORE_OTHER_ACCOUNT",
            "The subscription belongs to another account"
        )
        data object AppStoreDisabled : Billing(
            "APP_STORE_DISABLED",
            "App Store purchases are switched off"
        )
        /**
         * Has no Google Play counterpart in this group, so code that maps one store's failures
         * onto the other needs its own case here.
         */
        data object AppStoreTransactionInvalid : Billing(
            "APP_STORE_TRANSACTION_INVALID",
            "The App Store purchase could not be verified"
        )
        data object AppStorePurchasePending : Billing(
            "APP_STORE_PURCHASE_PENDING",
            "The purchase is waiting for approval in the App Store"
        )
    }

    sealed class Cleanup(code: String, message: String) : AppError(code, message) {
        data object InvalidToken : Cleanup("INVALID_TOKEN", "Invalid cleanup token")
        data object TokenExpired : Cleanup("EXPIRED_TOKEN", "Cleanup token expired")
        data object TokenAlreadyUsed : Cleanup("TOKEN_ALREADY_USED", "Cleanup token already used")
    }

    /**
     * Sits directly under AppError rather than in a group, so a when that handles each group still
     * needs a branch for it to be exhaustive.
     */
    data object Unknown : AppError("UNKNOWN", "Unknown error")
}
