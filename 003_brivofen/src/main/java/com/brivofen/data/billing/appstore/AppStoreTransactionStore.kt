/*
 * Persists App Store purchases through SecureStore under two keys: pending transactions with a
 * signed payload, and confirmed transaction ids. Reads decode with networkJson and drop blank or
 * repeated entries; an empty write removes the key.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.SecureStore

private const val KEY_PENDING_TRANSACTIONS = "app_store_pending_transactions_v1"
private const val KEY_CONFIRMED_TRANSACTIONS = "app_store_confirmed_transactions_v1"

class AppStoreTransactionStore(
    private val secureStore: SecureStore,
) {
    /**
     * Entries missing an id or signed payload are skipped, and for a repeated id the first
     * occurrence wins.
     */
    internal fun readPending(): List<StoredAppStoreTransaction> =
        read(KEY_PENDING_TRANSACTIONS) { json ->
            networkJson.decodeFromString<List<StoredAppStoreTransaction>>(json)
        }.filter { it.transactionId.isNotBlank() && it.signedTransaction.isNotBlank() }
            .distinctBy { it.transactionId }

    /**
     * An empty list deletes the key instead of storing an empty array, so the next read returns
     * empty through the missing-key path.
     */
    internal fun writePending(entries: List<StoredAppStoreTransaction>) {
        write(
            KEY_PENDING_TRANSACTIONS,
            entries.takeIf { it.isNotEmpty() }?.let { networkJson.encodeToString<List<StoredAppStoreTransaction>>(it) },
        )
    }

    internal fun readConfirmed(): List<String> =
        read(KEY_CONFIRMED_TRANSACTIONS) { json ->
            networkJson.decodeFromString<List<String>>(json)
        }.filter { it.isNotBlank() }.distinct()

    internal fun writeConfirmed(ids: List<String>) {
        write(
            KEY_CONFIRMED_TRANSACTIONS,
            ids.takeIf { it.isNotEmpty() }?.let { networkJson.encodeToString<List<String>>(it) },
        )
    }

    /**
     * A missing key and undecodable JSON both yield an empty list, and errors from removing the
     * key are ignored.
     */
    private fun <T> read(key: String, decode: (String) -> List<T>): List<T> {
        val json = secureStore.getString(key) ?: return emptyList()
        return runCatching { decode(json) }.getOrElse {
            // Drop data that can't be decoded so it isn't read again.
            runCatching { secureStore.remove(key) }
            emptyList()
        }
    }

    private fun write(key: String, json: String?) {
        if (json == null) {
            secureStore.remove(key)
        } else {
            secureStore.putString(key, json)
        }
    }
}
