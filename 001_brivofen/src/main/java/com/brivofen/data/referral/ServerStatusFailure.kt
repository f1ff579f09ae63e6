package com.brivofen.data.referral

/** Failure for a server response with a non-success HTTP status; the message carries the code. */
internal class ServerStatusFailure(status: Int) : Exception("HTTP $status")
