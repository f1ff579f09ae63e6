/*
 * Keeps two JSON lists in the secure store: pending purchase records and confirmed token strings.
 * Reads drop blank and repeated tokens and treat a missing or unreadable entry as an empty list,
 * deleting the unreadable one. Writing an empty list removes the key, so empty and absent read the
 * same.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.SecureStore

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Ключ списка токенов, ожидающих подтверждения. */
private const val KEY_PENDING_TOKENS = "google_play_pending_tokens_v1"

/** Ключ списка подтвержденных токенов. */
private const val KEY_CONFIRMED_TOKENS = "google_play_confirmed_tokens_v1"

/**
 * Хранит токены покупок Google Play в защищенном хранилище.
 */
class PlayPurchaseTokenStore(private val secureStore: SecureStore) {

    /**
     * Records are deduplicated by token and the first one wins, so stored tokens [a, b, a] read
     * back as [a, b].
     */
    internal fun readPending(): List<StoredPlayToken> =
        read(KEY_PENDING_TOKENS) { networkJson.decodeFromString<List<StoredPlayToken>>(it) }
            .filter { it.token.isNotBlank() }
            .distinctBy { it.token }

    internal fun writePending(entries: List<StoredPlayToken>) {
        write(KEY_PENDING_TOKENS, entries.takeIf { it.isNotEmpty() }?.let { networkJson.encodeToString(it) })
    }

    internal fun readConfirmed(): List<String> =
        read(KEY_CONFIRMED_TOKENS) { networkJson.decodeFromString<List<String>>(it) }
            .filter { it.isNotBlank() }
            .distinct()

    internal fun writeConfirmed(tokens: List<String>) {
        write(KEY_CONFIRMED_TOKENS, tokens.takeIf { it.isNotEmpty() }?.let { networkJson.encodeToString(it) })
    }

    private fun <T> read(key: String, decode: (String) -> List<T>): List<T> {
        val raw = secureStore.getString(key) ?: return emptyList()
        // A failure while removing the bad entry is also swallowed, so a decode error never
        // escapes from a read.
        return runCatching { decode(raw) }.getOrElse {
            // Запись не разобрать — удаляем ее.
            runCatching { secureStore.remove(key) }
            emptyList()
        }
    }

    /**
     * A null value deletes the key instead of storing anything.
     */
    private fun write(key: String, raw: String?) {
        if (raw == null) secureStore.remove(key) else secureStore.putString(key, raw)
    }
}
