package com.brivofen.data.storage

/** One completed `security` invocation. [stdout] is whatever the tool wrote. */
private class SecurityCliResult(val exitCode: Int, val stdout: String)
