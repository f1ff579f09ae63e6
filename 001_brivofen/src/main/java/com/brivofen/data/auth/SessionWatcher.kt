/*
 * Watches a Boolean session flow and calls forgetSession once per true-to-false transition; the
 * shared flag ignores falses arriving before any true.
 */
package com.brivofen.data.auth

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SessionWatcher(
  private val sessionSeen: Ref.BooleanRef,
  private val repository: AuthRepository,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    when {
      value -> sessionSeen.element = true
      sessionSeen.element -> {
        sessionSeen.element = false
        repository.forgetSession()
      }
    }
  }
}
