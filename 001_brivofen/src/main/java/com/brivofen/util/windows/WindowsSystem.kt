package com.brivofen.util.windows

import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.brivofen.util.DesktopOs

/**
 * Вызовы Windows, которых нет в JDK: регистрация URL-протокола в реестре, домашний регион,
 * имя ПК и версия ОС. Всё идёт через JNA в `advapi32` и `kernel32` ([KernelGeo]).
 *
 * Все методы безопасны на не-Windows платформах (возвращают null/false), так что общий код может
 * звать их без проверок платформы.
 */
object WindowsSystem {

    private const val CLASSES_KEY = "Software\\Classes"
    private const val OPEN_COMMAND_KEY = "shell\\open\\command"
    private const val DEFAULT_ICON_KEY = "DefaultIcon"
    private const val URL_PROTOCOL_VALUE = "URL Protocol"

    // Домашний регион Windows в реестре текущего пользователя.
    private const val GEO_KEY = "Control Panel\\International\\Geo"
    private const val GEO_NAME_VALUE = "Name"

    // Ключ текущей версии Windows с номером сборки; Windows 11 начинается со сборки 22000.
    private const val CURRENT_VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"
    private const val FIRST_WINDOWS_11_BUILD = 22000

    private const val GEO_NAME_BUFFER = 85

    /** Домашний код страны Windows, либо null. */
    fun homeRegion(): String? {
        if (!DesktopOs.isWindows()) return null
        // If kernel32 throws or returns null, the registry value under HKCU is used instead.
        return runCatching { geoNameFromKernel() }
            .getOrNull()
            ?: readString(WinReg.HKEY_CURRENT_USER, GEO_KEY, GEO_NAME_VALUE)
    }

    // Параметры Kernel32 для имени ПК: DNS-имя хоста (ComputerNameDnsHostname = 1) и буфер
    // на 256 символов. COMPUTERNAME из окружения процесса это запасной путь.
    private const val COMPUTER_NAME_DNS_HOSTNAME = 1
    private const val COMPUTER_NAME_BUFFER = 256

    /**
     * Непустое имя ПК: DNS-имя хоста из kernel32, иначе переменная окружения COMPUTERNAME, иначе null.
     */
    fun deviceName(): String? {
        if (!DesktopOs.isWindows()) return null
        val onDisk = runCatching {
            val buffer = CharArray(COMPUTER_NAME_BUFFER)
            val size = IntByReference(buffer.size)
            // size starts as the buffer capacity and on success holds the number of characters
            // written, so the string is cut to that length.
            if (Kernel32.INSTANCE.GetComputerNameEx(COMPUTER_NAME_DNS_HOSTNAME, buffer, size))
                String(buffer, 0, size.value)
            else null
        }.getOrNull()?.takeIf { it.isNotBlank() }
        // A blank value from either source counts as missing.
        return onDisk ?: System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
    }

    /** Читаемая строка вида «Windows 11 (26100)» или null. */
    fun osDescription(): String? {
        if (!DesktopOs.isWindows()) return null
        return runCatching { describeWindowsBuild() }.getOrNull()
    }

    /**
     * Прописать [scheme] URL-протоколом, открывающим exe по пути [executablePath]. Пишется в hive
     * текущего пользователя (HKCU), так что права администратора не нужны. Ключи перезаписываются,
     * только если команда указывает в другое место. Возвращает true, когда протокол зарегистрирован.
     */
    fun registerUrlProtocol(scheme: String, displayName: String, executablePath: String): Boolean {
        if (!DesktopOs.isWindows()) return false
        val root = "$CLASSES_KEY\\$scheme"
        // Both parts are quoted so a path with spaces and the passed URL each stay one argument,
        // e.g. "C:\App\app.exe" "%1".
        val command = "\"$executablePath\" \"%1\""
        // Only the open command is compared. If it matches, nothing is written, even if other
        // values differ.
        if (readString(WinReg.HKEY_CURRENT_USER, "$root\\$OPEN_COMMAND_KEY", "") == command) return true
        return writeUrlProtocol(root, displayName, executablePath, command)
    }

    private fun writeUrlProtocol(root: String, displayName: String, executablePath: String, command: String): Boolean {
        return runCatching {
            val hkcu = WinReg.HKEY_CURRENT_USER
            Advapi32Util.registryCreateKey(hkcu, root)
            // An empty value name sets the key's default value.
            Advapi32Util.registrySetStringValue(hkcu, root, "", "URL:$displayName")
            Advapi32Util.registrySetStringValue(hkcu, root, URL_PROTOCOL_VALUE, "")
            Advapi32Util.registryCreateKey(hkcu, "$root\\$DEFAULT_ICON_KEY")
            // The ",0" suffix picks the first icon resource inside the exe.
            Advapi32Util.registrySetStringValue(hkcu, "$root\\$DEFAULT_ICON_KEY", "", "\"$executablePath\",0")
            // A failure partway through leaves the earlier writes in place and returns false.
            Advapi32Util.registryCreateKey(hkcu, "$root\\$OPEN_COMMAND_KEY")
            Advapi32Util.registrySetStringValue(hkcu, "$root\\$OPEN_COMMAND_KEY", "", command)
            true
        }.onFailure { e ->
            println("W/WindowsSystem: could not register the URL protocol under $root (${e.message})")
        }.isSuccess
    }

    private fun describeWindowsBuild(): String? {
        val build = readString(WinReg.HKEY_LOCAL_MACHINE, CURRENT_VERSION_KEY, "CurrentBuild")
            ?.trim()?.toIntOrNull() ?: return null
        // Any build below 22000 is reported as Windows 10, e.g. 19045 gives "Windows 10 (19045)".
        val family = if (build >= FIRST_WINDOWS_11_BUILD) "Windows 11" else "Windows 10"
        return "$family ($build)"
    }

    private fun geoNameFromKernel(): String? {
        val buffer = CharArray(GEO_NAME_BUFFER)
        val written = KernelGeo.INSTANCE.GetUserDefaultGeoName(buffer, buffer.size)
        // written includes the terminating null: "US" gives 3 and returns "US". A result of 0 or 1
        // returns null.
        return if (written > 1) String(buffer, 0, written - 1) else null
    }

    /**
     * A missing value or any registry error gives null instead of throwing.
     */
    private fun readString(hive: WinReg.HKEY, key: String, value: String): String? = runCatching {
        Advapi32Util.registryValueExists(hive, key, value)
            .takeIf { it }
            ?.let { Advapi32Util.registryGetStringValue(hive, key, value) }
    }.getOrNull()

    /** GetUserDefaultGeoName возвращает число записанных символов вместе с завершающим нулём. */
    private interface KernelGeo : StdCallLibrary {
        fun GetUserDefaultGeoName(geoName: CharArray, geoNameCount: Int): Int

        companion object {
            /** Библиотека грузится лениво при первом обращении. */
            val INSTANCE: KernelGeo by lazy { Native.load("kernel32", KernelGeo::class.java) }
        }
    }
}
