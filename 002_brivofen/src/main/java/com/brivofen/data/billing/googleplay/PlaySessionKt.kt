/*
 * Builds child scopes that can be cancelled and replaced without cancelling the parent scope.
 */
@file:JvmName("PlaySessionKt")

package com.brivofen.data.billing.googleplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * The SupervisorJob is a child of the parent's Job when there is one, so cancelling the parent
 * also cancels it, and one failed coroutine does not cancel the others.
 */
internal fun childScopeOf(parent: CoroutineScope): CoroutineScope =
    CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
