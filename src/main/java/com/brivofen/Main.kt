package com.brivofen

import java.util.concurrent.CountDownLatch

/** Starts the program with the settings from the environment and runs until stopped. */
fun main() {
    val graph = AppGraph().start()
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { graph.close(); stopped.countDown() })
    println("brivofen running; data folder ${graph.dataDir.absolutePath}")
    stopped.await()
}
