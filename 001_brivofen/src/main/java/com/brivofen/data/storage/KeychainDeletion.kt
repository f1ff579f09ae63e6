package com.brivofen.data.storage

/** Result of deleting a keychain entry. */
internal enum class KeychainDeletion { Deleted, NotFound, Unusable }
