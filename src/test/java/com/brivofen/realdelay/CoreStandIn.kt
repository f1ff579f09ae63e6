package com.brivofen.realdelay

import java.io.File
import java.nio.file.Files

/** A launcher that runs the proxy core stand-in on this test JVM's classpath, as the core program. */
fun coreStandInLauncher(): String = launcher(
    "exec '${File(System.getProperty("java.home"), "bin/java")}' -cp '${System.getProperty("java.class.path")}' " +
        "com.brivofen.stubs.core.ProxyCoreStandInKt \"\$@\"",
)

/** A core program that runs [body] (a shell script body) in place of the core. */
fun launcher(body: String): String {
    val script = Files.createTempFile("core", ".sh").toFile()
    script.writeText("#!/bin/sh\n$body\n")
    script.setExecutable(true)
    return script.path
}
