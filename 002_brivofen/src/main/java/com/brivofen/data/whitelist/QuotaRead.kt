package com.brivofen.data.whitelist

/**
 * How a quota read ended.
 */
internal sealed interface QuotaRead {

    /** A quota the server answered. */
    data class Answered(val quota: WhitelistQuota) : QuotaRead

    /** The server shed the request, optionally saying when to retry. */
    data class Shed(val retryAfterSeconds: Long?) : QuotaRead

    /** Anything else; [reached] tells whether the server was reached at all. */
    data class Failed(val cause: Throwable, val reached: Boolean) : QuotaRead
}
