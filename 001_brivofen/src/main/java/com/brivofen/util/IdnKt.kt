@file:JvmName("IdnKt")

package com.brivofen.util

/** Convert a Unicode hostname to its ACE (punycode) form using the shared [Punycode] encoder. */
fun idnToAscii(host: String): String? = Punycode.toAsciiHost(host)
