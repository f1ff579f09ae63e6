package com.brivofen.data.auth

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Emits whether a session is present, with a false in between when
 * one session value is replaced by a different one.
 */
internal class SessionLifecycleCollector<T>(
    private val previous: Ref.ObjectRef<Long?>,
    private val flow: FlowCollector<Boolean>
) : FlowCollector<Long?> {

    override suspend fun emit(value: Long?) {
        val previousValue = previous.element
        // Replacing one session with a different one emits false first: values null, 5, 7 give
        // false, true, false, true.
        if (previousValue != null && value != null && previousValue != value) {
            flow.emit(false)
        }
        flow.emit(value != null)
        // Stored after emitting, so the next value is compared against this one.
        previous.element = value
    }
}
