package com.brivofen.data.workingset

import io.ktor.client.statement.HttpResponse

/**
 * Logged-in fetch of the working set.
 */
private class ChannelOrderAuthenticatedFetch(private val repository: WorkingSetRepository) {
    /**
     * Takes no token, so this path depends on the logged-in session alone.
     */
    suspend operator fun invoke(): HttpResponse = repository.api.fetchAuthenticated()
}
