/*
 * Pairs a manifest payload with the usable key that goes with it and the time it was fetched, in
 * milliseconds.
 */
package com.brivofen.data.network.s3bridge

internal class AcceptedManifest(
    val payload: ManifestPayload,
    val key: UsableKey,
    val fetchedAtMillis: Long,
)
