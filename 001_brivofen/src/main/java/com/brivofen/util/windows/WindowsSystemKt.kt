@file:JvmName("WindowsSystemKt")

package com.brivofen.util.windows

// Тег для логов WindowsSystem.
private const val LOG_TAG = "WindowsSystem"
