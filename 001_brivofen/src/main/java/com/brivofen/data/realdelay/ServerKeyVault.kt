/*
 * Suspending store for one string payload, which read may return as null.
 */
package com.brivofen.data.realdelay

interface ServerKeyVault {
    suspend fun read(): String?

    suspend fun write(payload: String)

    suspend fun clear()
}
