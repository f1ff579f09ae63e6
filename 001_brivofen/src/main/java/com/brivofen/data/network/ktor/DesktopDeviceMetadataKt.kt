/*
 * Gathers desktop host facts for device headers, picking sources per operating system and
 * degrading through fallbacks instead of throwing. readComputerName tries the owner-set name, then
 * host name, user name, then a fixed label; readOsDescription builds a short OS string.
 */
package com.brivofen.data.network.ktor

import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

private const val LOG_TAG = "DesktopDeviceMetadata"

/**
 * Computed once when the file's class loads; every OS not Mac or Windows is labelled Linux.
 */
internal val FALLBACK_DEVICE_NAME: String =
    when (DesktopOs.current) {
        DesktopOs.MAC -> "Mac"
        DesktopOs.WINDOWS -> "Windows PC"
        DesktopOs.OTHER -> "Linux PC"
    }

private const val SCUTIL_BINARY = "/usr/sbin/scutil"

private const val SCUTIL_TIMEOUT_SECONDS = 2L

/**
 * A failing host lookup yields null, so the chain continues; "mbp.local" becomes "mbp".
 */
internal fun readComputerName(): String =
    ownerGivenComputerName()
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.removeSuffix(".local")
        ?: System.getProperty("user.name")
        ?: FALLBACK_DEVICE_NAME

internal fun readOsDescription(): String {
    // Outside Windows, for example os.name "Linux" and os.version "6.8.0-45-generic" give "Linux
    // 6.8.0-45-generic".
    val description = WindowsSystem.osDescription() ?: run {
        val name = System.getProperty("os.name").orEmpty()
            .ifBlank { "Desktop" }
            .let { if (DesktopOs.isMac()) "macOS" else it }
        val version = System.getProperty("os.version").orEmpty()
        if (version.isBlank()) name else "$name $version"
    }
    // That 22-character example is cut to "Linux 6.8.0-45-gener"; trimEnd drops a space left when
    // the cut follows one.
    return description.take(MAX_DEVICE_OS_LENGTH).trimEnd()
}

private fun ownerGivenComputerName(): String? = when (DesktopOs.current) {
    DesktopOs.MAC -> runScutilComputerName()
    DesktopOs.WINDOWS -> WindowsSystem.deviceName()
    DesktopOs.OTHER -> null
}

private fun runScutilComputerName(): String? = try {
    val process = ProcessBuilder(SCUTIL_BINARY, "--get", "ComputerName")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // Closing stdin lets scutil see end of input rather than wait for it.
    process.outputStream.close()
    // On timeout the process is killed and no name is returned.
    if (!process.waitFor(SCUTIL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        null
    } else {
        val output = process.inputStream.use { stream -> stream.readBytes() }.decodeToString().trim()
        // Non-zero exit or empty output counts as no name.
        output.takeIf { process.exitValue() == 0 && it.isNotEmpty() }
    }
} catch (e: IOException) {
    println("D/$LOG_TAG: $SCUTIL_BINARY unavailable (${e.message}); falling back to the host name")
    null
} catch (e: InterruptedException) {
    // Restores the interrupt flag so callers still see the interruption.
    Thread.currentThread().interrupt()
    println("W/$LOG_TAG: interrupted while reading ComputerName: ${e.message}")
    null
}

fun DesktopOs.devicePlatform(): String =
    when (this) {
        DesktopOs.MAC -> "macos"
        DesktopOs.WINDOWS -> "windows"
        DesktopOs.OTHER -> "linux"
    }

/**
 * Character cap on the X-Device-OS value.
 */
private const val MAX_DEVICE_OS_LENGTH = 20
