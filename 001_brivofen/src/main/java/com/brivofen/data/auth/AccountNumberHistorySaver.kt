package com.brivofen.data.auth

/**
 * Stores a non-blank account number in history.
 */
internal class AccountNumberHistorySaver(
    private val accountNumber: String,
    private val manager: TokenManager
) {

    fun save() {
        // Empty or whitespace-only account numbers are skipped and never reach the secure store.
        if (accountNumber.isBlank()) return
        manager.secureStore.putString("account_number_history", accountNumber)
    }
}
