package com.brivofen.data.storage

/** One completed `security` invocation. [stdout] is whatever the tool wrote. */
internal class SecurityCliResult(val exitCode: Int, val stdout: String)
