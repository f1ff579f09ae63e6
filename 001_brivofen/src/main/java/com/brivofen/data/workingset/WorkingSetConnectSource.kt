package com.brivofen.data.workingset

/**
 * Country codes are exactly two characters, as in "DE".
 */
private const val COUNTRY_CODE_LENGTH = 2

/** Transport names of the XHTTP family. */
private val XHTTP_TRANSPORTS = setOf("xhttp", "splithttp")
