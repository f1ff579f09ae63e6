package com.brivofen.data.storage

import com.brivofen.util.DesktopOs

/**
 * Tag for log output from this file, named after WindowsSecureStore.
 */
private const val LOG_TAG = "WindowsSecureStore"

/**
 * Picks the JVM [SecureStore] for the runtime OS: [WindowsSecureStore] on Windows,
 * [DesktopSecureStore] everywhere else. Decided by [DesktopOs.isWindows].
 */
fun createDesktopSecureStore(): SecureStore =
    if (DesktopOs.isWindows) WindowsSecureStore() else DesktopSecureStore()
