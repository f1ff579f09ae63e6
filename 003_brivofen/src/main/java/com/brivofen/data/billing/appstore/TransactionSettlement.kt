/*
 * Tells whether a settlement newly confirmed a transaction, plus an attempt count.
 */
package com.brivofen.data.billing.appstore

data class TransactionSettlement(
    val newlyConfirmed: Boolean,
    val attempts: Int,
)
