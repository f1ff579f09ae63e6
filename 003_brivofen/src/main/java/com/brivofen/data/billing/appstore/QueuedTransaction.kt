package com.brivofen.data.billing.appstore

/** A transaction waiting in the queue, with its signed payload. */
class QueuedTransaction(
    val transactionId: String,
    val signedTransaction: String,
)
