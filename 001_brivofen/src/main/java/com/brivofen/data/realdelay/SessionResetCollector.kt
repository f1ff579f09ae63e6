/*
 * Resets the fetcher's session on every Boolean emitted, true or false; the value is never
 * inspected.
 */
package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.FlowCollector

private class SessionResetCollector(
    private val sweeper: RealDelaySweeper,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Drop the fetcher's cached session.
        sweeper.d.fetcher.resetSession()
    }
}
