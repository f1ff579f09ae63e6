/*
 * Typed referral history entry; its date is nullable and its kind is enumerated.
 */
package com.brivofen.data.referral

data class ReferralHistoryEntry(
    val date: ReferralDate?,
    val kind: ReferralHistoryKind,
    val days: Int,
)
