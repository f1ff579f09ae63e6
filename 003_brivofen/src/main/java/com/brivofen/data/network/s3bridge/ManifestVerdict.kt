/*
 * A two-way result: either a payload paired with its UsableKey, or a rejection carrying a text
 * reason.
 */
package com.brivofen.data.network.s3bridge

sealed interface ManifestVerdict {
    class Accepted(val payload: ManifestPayload, val key: UsableKey) : ManifestVerdict
    class Rejected(val reason: String) : ManifestVerdict
}
