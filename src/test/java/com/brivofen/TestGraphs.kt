package com.brivofen

import java.nio.file.Files

/** A composition root on a fresh temporary data folder, with the given settings otherwise. */
fun testGraph(settings: StartSettings = StartSettings()): AppGraph =
    AppGraph(settings.copy(dataHome = Files.createTempDirectory("brivofen-test").toString()))
