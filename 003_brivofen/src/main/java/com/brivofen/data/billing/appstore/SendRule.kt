/*
 * Names the three filters a send can apply when picking transactions.
 */
package com.brivofen.data.billing.appstore

/** Which transactions a send is allowed to pick up. */
internal enum class SendRule {
    DUE,
    STORED,
    ANY,
}
