package com.brivofen.data.whitelist

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.util.logWarning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** How long a server answer is kept as fresh. */
internal val ANSWER_TTL = 60.seconds

/** Lower bound of the shed delay. */
internal val SHED_FLOOR = 60.seconds

/** Upper bound of the shed delay. */
internal val SHED_CEILING = 10.minutes

/**
 * Picks between the held quota and the offline one: the offline reading wins only
 * over a server answer that is older than it.
 */
fun effectiveQuota(held: WhitelistQuota?, offline: WhitelistQuota?): WhitelistQuota? = when {
    held == null -> offline
    offline == null -> held
    held.source == WhitelistQuotaSource.ANSWER &&
        offline.asOfEpochSeconds > held.asOfEpochSeconds -> offline
    else -> held
}

/** Builds the [WhitelistQuotaRepository] with its store, session and working-set feed. */
fun whitelistQuotaRepository(
    routes: WhitelistQuotaRoutes,
    preferencesStore: PreferencesStore,
    authRepository: AuthRepository,
    workingSetRepository: WorkingSetRepository,
    appScope: CoroutineScope,
): WhitelistQuotaRepository {
    val store = WhitelistQuotaStore(preferencesStore)
    val session = WhitelistQuotaSession(
        loggedIn = authRepository.isLoggedIn,
        sessionEvents = authRepository.sessionLifecycle,
        currentUserId = { authRepository.currentUser.first()?.userId },
    )
    return WhitelistQuotaRepository(
        routes = routes,
        store = store,
        session = session,
        workingSetSnapshot = workingSetRepository.state.map { it }.distinctUntilChanged { old, new -> old === new },
        appScope = appScope,
    )
}

/** Stamps a reading without its own timestamp with the time it arrived. */
internal fun WhitelistQuota.stampedAt(arrivedAtEpochSeconds: Long): WhitelistQuota =
    if (asOfEpochSeconds > 0) this else copy(asOfEpochSeconds = arrivedAtEpochSeconds)

internal fun warn(message: String, error: Throwable) {
    logWarning("WhitelistQuota", message, error)
}
