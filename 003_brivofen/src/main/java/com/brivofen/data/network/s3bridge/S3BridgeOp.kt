/*
 * Declares as a fixed table every operation the bridge may carry, keyed by wireName and mapped to
 * an HTTP method and an API path template. Each entry also records whether it needs an access
 * token, which query parameters and request headers are allowed, whether a body is sent, and
 * whether an idempotency key of a given format applies. From pathPattern each entry derives its
 * placeholder names and an anchored matching regex; only lowercase-and-underscore placeholders
 * count. The companion collects every header name that maps to a query parameter.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put

/**
 * 代理允许的操作集合及其在隧道里的形状: 方式、路径模式、是否需要令牌、查询与请求头参数、请求体、幂等。
 */
enum class S3BridgeOp(
    val wireName: String,
    val method: HttpMethod,
    val pathPattern: String,
    /**
     * 是否需要访问令牌。
     */
    val needsToken: Boolean,
    /**
     * 允许的查询参数名。
     */
    val queryParams: Set<String> = emptySet(),
    /**
     * 请求头名 → 对应的查询参数名。
     */
    val headerParams: Map<String, String> = emptyMap(),
    /**
     * 是否带请求体。
     */
    val hasBody: Boolean = false,
    /**
     * 这个操作是否幂等 (键格式见 [idemFormat])。
     */
    val idempotent: Boolean = false,
    val idemFormat: IdemFormat = IdemFormat.NONE,
) {
    /**
     * Account creation is idempotent with keys in IdemFormat.B64URL32, unlike the two billing
     * checkouts, which use IdemFormat.UUID.
     */
    AUTH_ACCOUNT_CREATE(
        "auth.account.create", Post, "/api/v1/auth/account", needsToken = false,
        hasBody = true,
        idempotent = true, idemFormat = IdemFormat.B64URL32,
    ),
    AUTH_ACCOUNT_LOGIN(
        "auth.account.login", Post, "/api/v1/auth/account/login", needsToken = false,
        hasBody = true
    ),
    AUTH_EXCHANGE_CODE(
        "auth.exchange_code", Post, "/api/v1/auth/exchange-code", needsToken = false,
        hasBody = true
    ),
    AUTH_DEVICE_CODE(
        "auth.device.code", Post, "/api/v1/auth/device/code", needsToken = false,
        hasBody = true
    ),
    AUTH_DEVICE_TOKEN(
        "auth.device.token", Post, "/api/v1/auth/device/token", needsToken = false,
        hasBody = true
    ),
    /**
     * Install-code redemption runs without a token, whereas creating, listing and deleting install
     * codes below require one.
     */
    DEVICES_INSTALL_CODES_REDEEM(
        "devices.install_codes.redeem", Post, "/api/v1/devices/install-codes/redeem", needsToken = false,
        hasBody = true
    ),

    /**
     * Also tokenless, like the auth and redeem operations above.
     */
    DEVICES_LIMIT_CLEANUP(
        "devices.limit_cleanup",
        Post,
        "/api/v1/devices/limit-cleanup",
        needsToken = false,
        hasBody = true
    ),
    /**
     * From here on every operation needs a token except BILLING_PLANS and SUB_GET.
     */
    AUTH_ME("auth.me", Get, "/api/v1/auth/me", needsToken = true),
    AUTH_LOGOUT("auth.logout", Post, "/api/v1/auth/logout", needsToken = true, hasBody = true),
    AUTH_DELETE_ACCOUNT(
        "auth.delete_account", Post, "/api/v1/auth/delete-account", needsToken = true,
        hasBody = true
    ),
    AUTH_WEB_SESSION_TOKEN(
        "auth.web_session_token", Post, "/api/v1/auth/web/session-token", needsToken = true,
        hasBody = true
    ),
    DEVICES_INSTALL_CODES_CREATE(
        "devices.install_codes.create", Post, "/api/v1/devices/install-codes", needsToken = true,
        hasBody = true
    ),
    DEVICES_INSTALL_CODES_LIST(
        "devices.install_codes.list", Get, "/api/v1/devices/install-codes", needsToken = true
    ),
    /**
     * pathPattern yields pathParams [id], and pathRegex matches /api/v1/devices/install-codes/abc
     * but not .../abc/def, because a placeholder cannot span a slash.
     */
    DEVICES_INSTALL_CODES_DELETE(
        "devices.install_codes.delete", Delete, "/api/v1/devices/install-codes/{id}",
        needsToken = true
    ),
    BILLING_PLANS("billing.plans", Get, "/api/v1/billing/plans", needsToken = false),
    BILLING_SUBSCRIPTION(
        "billing.subscription", Get, "/api/v1/billing/subscription", needsToken = true
    ),
    /**
     * Idempotent with IdemFormat.UUID keys, the same format as BILLING_WHITELIST_CHECKOUT.
     */
    BILLING_CHECKOUT(
        "billing.checkout", Post, "/api/v1/billing/checkout", needsToken = true,
        hasBody = true,
        idempotent = true, idemFormat = IdemFormat.UUID,
    ),
    /**
     * Same path as BILLING_TRIAL_START; the two differ only by method, GET here and POST there.
     */
    BILLING_TRIAL_GET("billing.trial.get", Get, "/api/v1/billing/trial", needsToken = true),

    BILLING_TRIAL_START(
        "billing.trial.start", Post, "/api/v1/billing/trial", needsToken = true,
        hasBody = true
    ),

    BILLING_REFERRALS_ME(
        "billing.referrals.me",
        Get,
        "/api/v1/billing/referrals/me",
        needsToken = true
    ),

    BILLING_REFERRALS_CLAIM(
        "billing.referrals.claim", Post, "/api/v1/billing/referrals/claim", needsToken = true,
        hasBody = true
    ),
    BILLING_GOOGLE_PLAY_CONFIG(
        "billing.google_play.config", Get, "/api/v1/billing/google-play/config", needsToken = true
    ),
    BILLING_GOOGLE_PLAY_PURCHASES(
        "billing.google_play.purchases", Post, "/api/v1/billing/google-play/purchases",
        needsToken = true,
        hasBody = true
    ),
    /**
     * The only entry with headerParams: X-App-Storefront supplies storefront and
     * X-Device-Time-Zone supplies tz, and both names are also listed in queryParams.
     */
    BILLING_APP_STORE_CONFIG(
        "billing.app_store.config", Get, "/api/v1/billing/app-store/config", needsToken = true,
        queryParams = setOf("storefront", "tz"),
        // 请求头名 → 查询参数名
        headerParams = mapOf(
            "X-App-Storefront" to "storefront",
            "X-Device-Time-Zone" to "tz",
        ),
    ),

    BILLING_APP_STORE_TRANSACTIONS(
        "billing.app_store.transactions", Post, "/api/v1/billing/app-store/transactions",
        needsToken = true,
        hasBody = true
    ),

    BILLING_WHITELIST_PACKS(
        "billing.whitelist.packs",
        Get,
        "/api/v1/billing/whitelist/packs",
        needsToken = true
    ),

    BILLING_WHITELIST_CHECKOUT(
        "billing.whitelist.checkout", Post, "/api/v1/billing/whitelist/checkout",
        needsToken = true,
        hasBody = true,
        idempotent = true, idemFormat = IdemFormat.UUID,
    ),

    BILLING_WHITELIST_PURCHASES(
        "billing.whitelist.purchases", Get, "/api/v1/billing/whitelist/purchases",
        needsToken = true
    ),
    NOTIFICATIONS_REGISTRATION_PUT(
        "notifications.registration.put", Put, "/api/v1/notifications/registration",
        needsToken = true,
        hasBody = true
    ),
    NOTIFICATIONS_REGISTRATION_DELETE(
        "notifications.registration.delete", Delete, "/api/v1/notifications/registration",
        needsToken = true
    ),
    /**
     * Only these five names are allowed as query parameters; the default empty set names none.
     */
    SERVERS_LIST(
        "servers.list", Get, "/api/v1/servers/detailed-list", needsToken = true,
        queryParams = setOf("limit", "offset", "protocol", "region", "status"),
    ),
    /**
     * Shares its path with SERVERS_CONFIG_DELETE; it has one placeholder, server_id, and takes leg
     * and protocol as query parameters.
     */
    SERVERS_CONFIG(
        "servers.config", Get, "/api/v1/servers/{server_id}/config", needsToken = true,
        queryParams = setOf("leg", "protocol"),
    ),
    /**
     * A DELETE that carries a body, unlike every other DELETE operation here.
     */
    SERVERS_CONFIG_DELETE(
        "servers.config.delete",
        Delete,
        "/api/v1/servers/{server_id}/config",
        needsToken = true,
        hasBody = true
    ),
    DEVICES_LIST("devices.list", Get, "/api/v1/devices", needsToken = true),
    /**
     * The only PATCH operation.
     */
    DEVICES_RENAME(
        "devices.rename", Patch, "/api/v1/devices/{device_id}",
        needsToken = true,
        hasBody = true
    ),
    DEVICES_DELETE("devices.delete", Delete, "/api/v1/devices/{device_id}", needsToken = true),
    WORKING_SET_GET("working_set.get", Get, "/api/v1/working-set", needsToken = true),
    WORKING_SET_TOKEN(
        "working_set.token",
        Post,
        "/api/v1/working-set/token",
        needsToken = true,
        hasBody = true
    ),
    /**
     * Tokenless; the path segment itself carries the token as a placeholder named token.
     */
    SUB_GET("sub.get", Get, "/api/v1/sub/{token}", needsToken = false),
    MULTIHOP_CONNECT(
        "multihop.connect", Post, "/api/v1/multihop/connect", needsToken = true,
        hasBody = true
    ),
    MULTIHOP_COUNTRIES("multihop.countries", Get, "/api/v1/multihop/countries", needsToken = true),
    MULTIHOP_ROUTE_DELETE(
        "multihop.route.delete", Delete, "/api/v1/multihop/routes/{route_id}",
        needsToken = true
    ),
    /**
     * GET, POST and DELETE share /api/v1/openflux/channel and differ only by method, while rotate
     * has its own subpath.
     */
    OPENFLUX_CHANNEL_GET("openflux.channel.get", Get, "/api/v1/openflux/channel", needsToken = true),
    OPENFLUX_CHANNEL_CREATE(
        "openflux.channel.create",
        Post,
        "/api/v1/openflux/channel",
        needsToken = true,
        hasBody = true
    ),
    OPENFLUX_CHANNEL_DELETE(
        "openflux.channel.delete",
        Delete,
        "/api/v1/openflux/channel",
        needsToken = true
    ),
    OPENFLUX_CHANNEL_ROTATE(
        "openflux.channel.rotate", Post, "/api/v1/openflux/channel/rotate", needsToken = true,
        hasBody = true
    ),
    OPENFLUX_NODES("openflux.nodes", Get, "/api/v1/openflux/nodes", needsToken = true),
    /**
     * refresh is the only allowed query parameter.
     */
    WHITELIST_QUOTA(
        "whitelist.quota",
        Get,
        "/api/v1/whitelist/quota",
        needsToken = true,
        queryParams = setOf("refresh")
    ),
    /**
     * The semicolon ends the entries; the members after it are computed per entry from pathPattern
     * during construction.
     */
    WHITELIST_FREE_CLAIM("whitelist.free.claim", Post, "/api/v1/whitelist/free/claim", needsToken = true, hasBody = true);

    /** 路径模式里的 {参数} 名, 按出现顺序。 */
    val pathParams: List<String> = PATH_PARAM.findAll(pathPattern).map { it.groupValues[1] }.toList()

    /** 匹配这个操作具体路径的正则: 占位符之外的文本都被转义, 每个占位符匹配一段不含 `/` 的字符 (见 [PATH_PARAM])。 */
    internal val pathRegex: Regex =
        ("^" + PATH_PARAM.split(pathPattern).joinToString("([^/]+)") { Regex.escape(it) } + "$")
            .toRegex()

    /** 所有操作 [headerParams] 里出现的请求头名的并集。 */
    companion object {
        // Built once from all entries in declaration order, so it holds X-App-Storefront and
        // X-Device-Time-Zone; any new headerParams entry joins it automatically.
        val PARAM_HEADERS: Set<String> = entries.flatMapTo(LinkedHashSet()) { it.headerParams.keys }
    }

}
