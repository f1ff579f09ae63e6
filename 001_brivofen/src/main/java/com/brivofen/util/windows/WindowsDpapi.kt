package com.brivofen.util.windows

import com.sun.jna.platform.win32.Crypt32Util
import com.brivofen.util.DesktopOs

/**
 * Шифрование секретов привязкой к учётной записи Windows через DPAPI (`CryptProtectData`).
 * Зашифрованный блоб расшифровывается только тем же пользователем Windows.
 *
 * Флаги вызовов включают [CRYPTPROTECT_UI_FORBIDDEN], чтобы DPAPI не показывал диалогов.
 */
object WindowsDpapi {

    /** Дополнительная энтропия: без этих байтов блоб не расшифровать. */
    private val ENTROPY = "com.vaultvpn.desktop/secure-store/v1".toByteArray(Charsets.UTF_8)

    private const val DESCRIPTION = "VaultVPN secure store"

    private val PROBE = "probe".toByteArray(Charsets.UTF_8)

    /** Подавляет любые системные диалоги подтверждения доступа к секрету. */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

    /**
     * True, когда DPAPI реально работает в этом контексте. Проверяется пробным шифрованием и
     * расшифровкой, а не только проверкой ОС. Результат кешируется.
     */
    val isAvailable: Boolean by lazy {
        // The OS check short-circuits, so JNA is never called off Windows. Any exception from the
        // round trip gives false. The value is computed once, so later failures are not
        // re-detected.
        DesktopOs.isWindows() && runCatching { unprotect(protect(PROBE)).contentEquals(PROBE) }
            .onFailure { e -> println("W/WindowsSystem: DPAPI is unavailable (${e.message})") }
            .getOrDefault(false)
    }

    /**
     * Changing ENTROPY or the flags makes blobs stored earlier unreadable, because unprotect must
     * use the same entropy.
     */
    fun protect(plain: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(plain, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, DESCRIPTION, null)

    fun unprotect(blob: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(blob, ENTROPY, CRYPTPROTECT_UI_FORBIDDEN, null)
}
