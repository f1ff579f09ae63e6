package com.brivofen.data.workingset

/** One share link, split into its common parts. */
private class UriParts(
    val userInfo: String,
    val host: String,
    val portSpec: String,
    val query: Map<String, String>,
)
