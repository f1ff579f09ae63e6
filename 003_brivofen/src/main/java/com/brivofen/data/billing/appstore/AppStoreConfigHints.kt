/*
 * Carries an optional storefront and time zone, either of which may be null.
 */
package com.brivofen.data.billing.appstore

data class AppStoreConfigHints(
    val storefront: String?,
    val timeZone: String?,
) {
    // Neither field appears in the string form.
    override fun toString(): String = "AppStoreConfigHints(redacted)"
}
