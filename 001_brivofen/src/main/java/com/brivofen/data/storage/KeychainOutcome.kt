package com.brivofen.data.storage

/**
 * Tri-state result of a keychain read, distinguishing an entry that is simply absent
 * from one that exists but cannot be read back.
 */
internal sealed interface KeychainOutcome {
    /** The decoded secret. */
    data class Found(val value: String) : KeychainOutcome
    /** No keychain entry exists. */
    data object Missing : KeychainOutcome
    /** An entry exists but cannot be read back. */
    data object Unusable : KeychainOutcome
}
