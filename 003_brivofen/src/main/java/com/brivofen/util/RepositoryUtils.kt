/*
 * Helpers for deadline checks, supervised child scopes and warning output.
 */
package com.brivofen.util

import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * A null mark counts as passed, so an unset deadline returns false.
 */
fun TimeMark?.isPending(): Boolean = this?.hasNotPassedNow() ?: false

/**
 * Child failures stay isolated, but cancelling the parent's Job cancels this scope.
 */
fun childScopeOf(parent: CoroutineScope): CoroutineScope =
    CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))

fun logWarning(tag: String, message: String, error: Throwable) {
    println("W/$tag: $message (${error::class.simpleName})")
}
