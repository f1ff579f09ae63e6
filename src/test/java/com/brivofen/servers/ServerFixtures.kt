package com.brivofen.servers

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.auth.AuthResponse
import com.brivofen.stubs.backend.StubAccount
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph

/** A graph against [backend], signed in as a new account of the stand-in. */
suspend fun signedInGraph(backend: StubBackend, account: StubAccount = backend.accounts.create()): AppGraph {
    val graph = testGraph(StartSettings(apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = ""))
    graph.tokenManager.saveAuthTokens(AuthResponse(backend.accounts.issueToken(account), account.id.toString()))
    return graph
}
