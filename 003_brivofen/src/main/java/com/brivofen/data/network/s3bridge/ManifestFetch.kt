/*
 * Result of a manifest fetch: an accepted manifest, optionally with a staleness reason, or a
 * failure reason.
 */
package com.brivofen.data.network.s3bridge

internal sealed interface ManifestFetch {
    public class Ok(
        public val manifest: AcceptedManifest,
        public val staleReason: String? = null,
    ) : ManifestFetch
    public class Failed(public val reason: String) : ManifestFetch
}
