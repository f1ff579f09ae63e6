package com.brivofen.data.billing.appstore

// One submission the queue is still expecting an answer for.
internal class AwaitedSubmission(
    val answer: TransactionAnswer,
    val own: TransactionSubmitted?,
)
