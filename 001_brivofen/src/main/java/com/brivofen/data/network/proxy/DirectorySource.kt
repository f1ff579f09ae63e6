package com.brivofen.data.network.proxy

/** Which layer supplied the current forwarder list. */
enum class DirectorySource {
    /** Fetched from a mirror. */
    MIRROR,

    /** Read from the on-disk cache. */
    DISK_CACHE,

    /** Read from an expired on-disk cache. */
    DISK_CACHE_STALE,
}
