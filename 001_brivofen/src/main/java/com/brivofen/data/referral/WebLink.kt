package com.brivofen.data.referral

/** Host, path and optional query of a web link. */
internal class WebLink(val host: String, val path: String, val query: String?)
