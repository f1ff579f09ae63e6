package com.brivofen.data.realdelay

/** Where the test key came from: freshly fetched (HOT) or from the cache. */
enum class KeyOrigin { HOT, CACHE }
