package com.brivofen.data.workingset

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

private class WatchSessionBlock(
    private val isLoggedIn: Flow<Boolean>,
    private val repository: WorkingSetRepository,
) {
    suspend operator fun invoke() {
        // Did this collection ever see a logged-in session? Only then may a logged-out
        // session wipe the stored working set.
        val sessionSeen = Ref.BooleanRef()
        // Repeated equal values cause no second wipe. The flag starts false on every invocation.
        isLoggedIn.distinctUntilChanged().collect(SessionWatchCollector(sessionSeen, repository))
    }
}
