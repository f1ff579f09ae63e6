package com.brivofen.workingset

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.auth.AuthResponse
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** A started program on [dataHome] against [backend]'s address (answering or not). */
fun workingSetGraph(backend: StubBackend, dataHome: String): AppGraph = AppGraph(
    StartSettings(dataHome = dataHome, apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = ""),
)

/** Signs a new stand-in account in through the token store. */
suspend fun AppGraph.signIn(backend: StubBackend) {
    val account = backend.accounts.create()
    tokenManager.saveAuthTokens(AuthResponse(backend.accounts.issueToken(account), account.id.toString()))
}

suspend fun AppGraph.awaitWorkingSet(test: (WorkingSetState) -> Boolean = { it.document != null }): WorkingSetState =
    withTimeout(10_000) { workingSetRepository.state.first(test) }
