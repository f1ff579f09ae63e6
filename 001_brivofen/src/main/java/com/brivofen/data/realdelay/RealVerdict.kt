package com.brivofen.data.realdelay

/** The stored class of one (server, leg) pair. */
enum class RealVerdict { VERIFIED, UNKNOWN, FAILED }
