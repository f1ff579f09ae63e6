package com.brivofen.data.workingset

/**
 * The channels a working set can be acquired through.
 */
enum class WorkingSetChannel {
    /** Reaches the backend through an established tunnel. */
    TUNNELED_API,

    /** The fetch over the direct base URL. */
    DIRECT_API,

    /** The fetch over a mirror base URL. */
    MIRROR_API,

    /** Resolves a working set through a subscription token. */
    TOKEN_API,

    /** A subscription link. */
    SUBSCRIPTION_LINK,

    /**
     * The cached working set.
     */
    CACHE,
}
