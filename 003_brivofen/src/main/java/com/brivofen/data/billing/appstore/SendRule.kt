/*
 * Names the three filters a send can apply when picking transactions.
 */
package com.brivofen.data.billing.appstore

/** Which transactions a send is allowed to pick up. */
enum class SendRule {
    DUE,
    STORED,
    ANY,
}
