package com.brivofen.data.storage

/**
 * Secure key/value storage for sensitive data (auth tokens, keys, confirmation flags).
 *
 *  - [getString]/[putString]/[remove] are the platform-specific primitives.
 *  - Typed helpers have default impls that work everywhere via string encoding.
 */
interface SecureStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)

    /**
     * Only exactly "true" or "false" parse; "TRUE" or "1" yields defaultValue.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: defaultValue

    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    /**
     * Non-numeric or out-of-range text, such as "9223372036854775808", yields defaultValue.
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long =
        getString(key)?.toLongOrNull() ?: defaultValue

    fun putLong(key: String, value: Long) = putString(key, value.toString())

    /**
     * One primitive call per key; implementations may override this to batch.
     */
    fun remove(vararg keys: String) {
        keys.forEach(::remove)
    }
}
