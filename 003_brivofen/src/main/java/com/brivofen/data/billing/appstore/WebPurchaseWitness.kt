/*
 * Generic over the attempt type, so each witness pairs the snapshot it makes in baseline with the
 * check done in awaitArrival.
 */
package com.brivofen.data.billing.appstore

/**
 * Detects a completed web purchase: [baseline] captures the state before checkout,
 * [awaitArrival] waits until a purchase shows up relative to that attempt.
 */
internal interface WebPurchaseWitness<A : WebAttempt> {

    suspend fun prepare()

    suspend fun baseline(): A?

    suspend fun awaitArrival(attempt: A): Boolean
}
