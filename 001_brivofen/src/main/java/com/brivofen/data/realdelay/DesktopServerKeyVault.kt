/*
 * Keeps a single text document of server keys in an encrypted file under the app's secure
 * subdirectory, and opens the vault only on first use. Each public call switches to the IO
 * dispatcher and then holds one lock, so opening, reading, writing and clearing never overlap.
 * Helpers whose names end in Locked expect that lock to be held already. The AES-GCM codec uses a
 * 32-byte data key that is stored Base64-encoded in the secure store.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.storage.SecureFileVault
import com.brivofen.data.storage.SecureStore
import com.brivofen.util.DesktopAppPaths
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Десктопное хранилище документа ключей серверов: файл `secure/server-keys.vault`
 * через [SecureFileVault], шифрованный [AesGcmVaultCodec]; ключ данных хранится
 * в [SecureStore].
 */
internal class DesktopServerKeyVault(
    private val secureStore: SecureStore
) : ServerKeyVault {

    private val lock = Any()
    /**
     * Stays null until the first open, then caches the vault instance and is guarded by lock.
     */
    private var vault: SecureFileVault? = null

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        synchronized(lock) { openLocked().read(DOCUMENT_ENTRY) }
    }

    override suspend fun write(payload: String) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A false result from the vault is turned into an IOException, so callers see the
            // failed write.
            if (!openLocked().write(DOCUMENT_ENTRY, payload)) {
                throw IOException("the server key vault did not reach the disk")
            }
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Открытый vault уничтожается сам; не открытый — достаточно удалить файл.
                val open = vault
                if (open != null) open.destroy() else vaultFile().delete()
            }
        }
    }

    private fun openLocked(): SecureFileVault {
        // Reusing the cached vault means the data key is read from the secure store only when a
        // new vault is opened.
        vault?.let { return it }
        val opened = SecureFileVault(
            file = vaultFile(),
            codec = AesGcmVaultCodec(dataKeyLocked()),
        )
        vault = opened
        return opened
    }

    private fun vaultFile(): File = File(DesktopAppPaths.subdir(SECURE_SUBDIR), FILE_NAME)

    private fun dataKeyLocked(): ByteArray {
        // A stored key is used only if it decodes as Base64 and is exactly 32 bytes long; in any
        // other case a new random key is created and saved in its place.
        secureStore.getString(DATA_KEY_NAME)
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.size == 32 }
            ?.let { return it }
        val fresh = ByteArray(32).also(random::nextBytes)
        secureStore.putString(DATA_KEY_NAME, Base64.getEncoder().encodeToString(fresh))
        return fresh
    }

    private companion object {
        val random = SecureRandom()
        const val DATA_KEY_NAME = "real_delay_server_keys_dek_v1"
        const val SECURE_SUBDIR = "secure"
        const val FILE_NAME = "server-keys.vault"
        const val DOCUMENT_ENTRY = "doc"
    }
}
