package com.brivofen.workingset

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** A started program on [dataHome] against [backend]'s address (answering or not). */
fun workingSetGraph(backend: StubBackend, dataHome: String): AppGraph = AppGraph(
    StartSettings(dataHome = dataHome, apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = ""),
)

/** Creates a new account number and signs it in. */
suspend fun AppGraph.signIn() {
    authRepository.completeAccountCreation(authRepository.createAccountNumberAccount().getOrThrow()).getOrThrow()
}

suspend fun AppGraph.awaitWorkingSet(test: (WorkingSetState) -> Boolean = { it.document != null }): WorkingSetState =
    withTimeout(10_000) { workingSetRepository.state.first(test) }
