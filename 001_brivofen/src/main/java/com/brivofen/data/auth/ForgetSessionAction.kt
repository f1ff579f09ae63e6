/*
 * Wraps AuthRepository.forgetSession as a no-argument function object for callers expecting () ->
 * Unit.
 */
package com.brivofen.data.auth

private class ForgetSessionAction(private val receiver: AuthRepository) : () -> Unit {
  override fun invoke() = receiver.forgetSession()
}
