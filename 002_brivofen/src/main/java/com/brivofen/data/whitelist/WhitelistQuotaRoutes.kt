/*
 * Pairs the main quota API with an optional tunnelBypass API, null unless given.
 */
package com.brivofen.data.whitelist

internal class WhitelistQuotaRoutes(
    val api: WhitelistQuotaApi,
    val tunnelBypass: WhitelistQuotaApi? = null,
)
