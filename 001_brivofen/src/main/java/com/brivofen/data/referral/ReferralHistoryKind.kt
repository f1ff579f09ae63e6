/*
 * Kinds of referral history entry, including an UNKNOWN value.
 */
package com.brivofen.data.referral

enum class ReferralHistoryKind {
    GRANT,
    REVERSAL,
    OPERATOR,
    UNKNOWN,
}
