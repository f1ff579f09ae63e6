package com.brivofen.data.push

import io.ktor.client.statement.HttpResponse

/**
 * Sends the unregister request through the registrar's push API.
 */
internal suspend fun unregisterRequest(registrar: PushRegistrar): HttpResponse = registrar.api.unregister()
