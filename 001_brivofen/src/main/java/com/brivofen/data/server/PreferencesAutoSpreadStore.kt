package com.brivofen.data.server

import com.brivofen.data.storage.PreferencesStore
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Prefs-backed [AutoSpreadStore]: a write-once-per-install `Long` under
 * [KEY_SEED]. [seed] returns the cached value, else the value a previous
 * process persisted, else draws ONE ([drawSeed]) and persists it.
 */
class PreferencesAutoSpreadStore(
    private val prefs: PreferencesStore,
    private val drawSeed: () -> Long = { Random.nextLong() },
) : AutoSpreadStore {
    private val cached = AtomicReference<Long?>(null)
    private val mintMutex = Mutex()

    override suspend fun seed(): Long {
        cached.get()?.let { return it }
        return mintMutex.withLock {
            cached.get()?.let { return@withLock it }
            val stored = prefs.getString(KEY_SEED)?.toLongOrNull()
            val minted = stored ?: drawSeed()
            cached.set(minted)
            if (stored == null) {
                try {
                    prefs.putString(KEY_SEED, minted.toString())
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Throwable) {
                    // A failed write keeps the seed for this process only.
                }
            }
            minted
        }
    }

    private companion object {
        const val KEY_SEED = "auto_spread_seed_v1"
    }
}
