/*
 * Keeps one persisted random key for account creation and reuses it until cleared, so repeated
 * create attempts send the same value. The mutex stops concurrent callers from each storing a
 * different key.
 */
package com.brivofen.data.auth

import com.brivofen.data.auth.web.secureRandomBytes
import com.brivofen.data.storage.PreferencesStore
import kotlin.io.encoding.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCreationKeyStore(
    private val preferences: PreferencesStore,
) {
    private val mutex = Mutex()

    suspend fun currentOrNew(): String =
        mutex.withLock {
            // A missing or blank stored value counts as absent, so a new key replaces it.
            preferences.getString(KEY)?.takeIf { it.isNotBlank() }?.let { return@withLock it }
            // 32 random bytes encode to 43 unpadded URL-safe characters.
            val key =
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
                    .encode(secureRandomBytes(KEY_BYTES))
            preferences.putString(KEY, key)
            key
        }

    suspend fun clear() {
        mutex.withLock {
            preferences.remove(KEY)
        }
    }

    private companion object {
        const val KEY = "account_create_idempotency_key_v1"
        const val KEY_BYTES = 32
    }
}
