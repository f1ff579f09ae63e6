/*
 * Maps whether an account ID exists to a logged-out flag by negating it.
 */
package com.brivofen.data.billing.whitelist

// True while the user is logged out.
internal class WhitelistPackLoggedOut {
    suspend operator fun invoke(hasAccountId: Boolean): Boolean = !hasAccountId
}
