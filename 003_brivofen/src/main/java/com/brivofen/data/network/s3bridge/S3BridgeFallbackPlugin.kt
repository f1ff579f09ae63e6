/*
 * Runs an existing-send attempt, stores its outcome or error as a Result, and completes a deferred
 * when it ends. Other coroutines can wait on that deferred or on the attempt's job.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

private suspend fun runExisting(
    answered: CompletableDeferred<Unit>,
    sender: Send.Sender,
    attempt: HttpRequestBuilder,
): Result<ExistingOutcome> =
    try {
        Result.success(tryExisting(sender, attempt))
    } catch (t: Throwable) {
        Result.failure(t)
    } finally {
        // The deferred is completed on success and on failure alike, so anyone in awaitAnswered is
        // released.
        answered.complete(Unit)
    }

private suspend fun awaitInFlight(inFlight: Deferred<Result<ExistingOutcome>>) {
    inFlight.join()
}

private suspend fun awaitAnswered(answered: CompletableDeferred<Unit>) {
    answered.await()
}
