/*
 * Anything with a start time in epoch seconds gets a default liveness check against a two-hour
 * window.
 */
package com.brivofen.data.billing.appstore

interface WebAttempt {
    val startedAtEpochSeconds: Long

    /** Alive from its start up to and including two hours later. */
    fun isAliveAt(nowEpochSeconds: Long): Boolean {
        val age = nowEpochSeconds - startedAtEpochSeconds
        // The until range excludes 7201, so an age of exactly 7200 seconds is still alive. A
        // negative age, meaning a start in the future, counts as not alive.
        return age in 0L until 7201L
    }
}
