package com.brivofen.data.workingset

import io.ktor.client.statement.HttpResponse

/** Logged-out fetch of the working set by token. */
private class ChannelOrderTokenFetch(
    private val repository: WorkingSetRepository,
    private val token: String,
) {
    /**
     * The token is kept as given and sent again on every invocation.
     */
    suspend operator fun invoke(): HttpResponse = repository.api.fetchByToken(token)
}
