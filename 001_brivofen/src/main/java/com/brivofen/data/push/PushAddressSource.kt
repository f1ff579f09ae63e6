package com.brivofen.data.push

import kotlinx.coroutines.flow.StateFlow

/**
 * Shared contract for push platform adapters: a StateFlow-backed
 * cache of the latest [PushAddress], plus an [ensureRegistered] hook.
 */
interface PushAddressSource {

    /** Cached latest push address. */
    val address: StateFlow<PushAddress?>

    /** Makes sure the device has a registered push address. */
    suspend fun ensureRegistered()
}
