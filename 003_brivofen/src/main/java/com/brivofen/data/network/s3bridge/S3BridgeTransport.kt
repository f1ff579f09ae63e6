/*
 * Arithmetic helpers for bridge retries: a capped wait before retrying an upstream-throttled
 * request, rounding a millisecond deadline up to whole seconds, and turning random bytes into an
 * index.
 */
package com.brivofen.data.network.s3bridge

import com.brivofen.data.auth.web.secureRandomBytes
import com.brivofen.data.storage.PreferencesStore
import io.ktor.client.HttpClient
import kotlin.collections.ArrayDeque
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Upper bound on a Retry-After driven wait.
private const val MAX_IN_CALL_WAIT_SECONDS = 15L

// How long to hold off an upstream-429 retry when the response carries no
// Retry-After — linear in the attempt.
private const val UPSTREAM_BACKOFF_STEP_MILLIS = 2_000L

// Byte count of a 32-bit random index.
private const val RANDOM_INDEX_BYTES = 4
private const val BITS_PER_BYTE = 8
private const val BYTE_MASK = 0xFFL
private const val MILLIS_PER_SECOND = 1_000L

/**
 * Backoff before retrying an upstream-throttled request: honour the response's own
 * Retry-After when present, bounded by [MAX_IN_CALL_WAIT_SECONDS]; otherwise fall back
 * to a linear [UPSTREAM_BACKOFF_STEP_MILLIS] step.
 */
internal fun upstreamBackoffMillis(retryAfterSeconds: Long, attempt: Int): Long =
    if (retryAfterSeconds > 0L) retryAfterSeconds.coerceAtMost(MAX_IN_CALL_WAIT_SECONDS) * MILLIS_PER_SECOND
    else UPSTREAM_BACKOFF_STEP_MILLIS * attempt

/** Ceiling in whole seconds (e.g. a 1500 ms deadline -> 2), never zero for a positive duration. */
internal fun ceilSeconds(millis: Long): Long = (millis + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND

/** Pick in [0, size) from [bytes] read as a big-endian unsigned number. */
internal fun randomIndex(bytes: ByteArray, size: Int): Int {
    var v = 0L
    for (b in bytes) v = (v shl BITS_PER_BYTE) or (b.toLong() and BYTE_MASK)
    // With four bytes, v stays within 0..4_294_967_295, so the remainder is non-negative and below
    // size. Size must be positive, since zero throws ArithmeticException.
    return (v % size).toInt()
}

/*
 * Sends a request through a bucket bridge. Each attempt loads and verifies a signed manifest,
 * picks an upload slot (the personal ticket first, otherwise a random unused pool ticket), seals
 * and PUTs the request, polls for the sealed answer, then opens and classifies it. execute runs up
 * to MAX_ATTEMPTS attempts and turns each outcome into a return, a retry or an exception. The
 * manifest cache, the server clock offset and the issued pool keys are shared between calls and
 * guarded by manifestMutex. busyUntilMonotonicMillis is also shared between calls, but it is read
 * and written without the lock.
 */
@OptIn(ExperimentalUuidApi::class)
class S3BridgeTransport(
    internal val config: S3BridgeConfig,
    private val crypto: S3BridgeCrypto,
    http: HttpClient,
    private val store: S3BridgeTicketStore,
    private val clock: S3BridgeClock,
    private val randomBytes: (Int) -> ByteArray,
) {
    /**
     * Only its inUse flow is read in this class.
     */
    internal val route = S3BridgeRoute(clock)
    private val bucket = S3BridgeBucket(http, clock)
    private val manifestMutex = Mutex()

    // Кэш манифеста и учёт выданных ключей пула — под manifestMutex.
    private var cachedManifest: AcceptedManifest? = null
    /**
     * Server seconds minus device seconds, taken from the last accepted manifest. While it is
     * null, correctedNow adds nothing.
     */
    private var offsetSeconds: Long? = null
    /**
     * Pool keys already handed out for the manifest with seq usedPoolSeq. Once there are more than
     * MAX_REMEMBERED_POOL_KEYS, the oldest are dropped, so an old key can become selectable again.
     */
    private val usedPoolKeys = ArrayDeque<String>()
    /**
     * The seq that usedPoolKeys belongs to. accept clears the keys when an accepted manifest
     * carries a different seq.
     */
    private var usedPoolSeq: Long? = null

    // После BUSY клиент сам молчит до истечения retry_after (монотонные часы).
    private var busyUntilMonotonicMillis = 0L

    // Декод ответа бриджа с игнорированием неизвестных полей.
    private val responseJson = Json { ignoreUnknownKeys = true }

    /** Признак использования маршрута бриджа. */
    val inUse: StateFlow<Boolean> get() = route.inUse

    /**
     * Свежий манифест с непустым пулом — слот из пула (личный тикет приоритетнее),
     * иначе только личный тикет.
     */
    private suspend fun chooseSlot(fetched: ManifestFetch.Ok): Slot? = when {
        // A stale manifest (a cached one served after a failed fetch) never offers pool tickets,
        // only the personal ticket.
        fetched.staleReason == null && fetched.manifest.payload.tickets.isNotEmpty() ->
            pickSlot(fetched.manifest)

        else -> personalSlot()
    }

    /**
     * Исход, когда слота нет: stale-манифест ⇒ manifest-фейл, свежий-но-пустой пул ⇒
     * `no_ticket`, иначе `no_ticket` со сбросом кэша манифеста.
     */
    private suspend fun noSlot(fetched: ManifestFetch.Ok): AttemptResult = when {
        // Called only after chooseSlot returned null. A stale manifest with reason "fetch" gives
        // the terminal "manifest_fetch". A fresh, empty pool is also terminal. A fresh pool whose
        // tickets were all filtered out is Lost instead, and the cache is cleared so the next
        // attempt fetches a new manifest.
        fetched.staleReason != null -> AttemptResult.Unavailable("manifest_" + fetched.staleReason)
        fetched.manifest.payload.tickets.isEmpty() ->
            AttemptResult.Unavailable("no_ticket")
        else -> {
            invalidateManifest()
            AttemptResult.Lost("no_ticket")
        }
    }

    /**
     * The ticket is marked personal so that a refused PUT can call dropPersonal for it.
     */
    private suspend fun personalSlot(): Slot? = store.takePersonal(
        correctedNow(),
    )?.let { ticket ->
        Slot(
            key = ticket.key,
            url = ticket.url,
            responseBase = ticket.responseBase,
            personal = true,
        )
    }

    /** Слот из пула манифеста: личный тикет приоритетнее случайного выбора из пула. */
    private suspend fun pickSlot(manifest: AcceptedManifest): Slot? {
        // The time is read once, before the lock, and used for every expiry check in the filter.
        val now = correctedNow()
        // The personal ticket is tried again here so that it wins over the pool.
        personalSlot()?.let { return it }
        return manifestMutex.withLock {
            // Годные тикеты: валидный ключ, https-url, срок дольше минуты, ещё не выданы.
            val candidates = manifest.payload.tickets.filter { ticket ->
                S3BridgeTicketStore.TICKET_KEY.matches(ticket.key) &&
                    ticket.url.startsWith(HTTPS) &&
                    ticket.exp > now + 60 &&
                    ticket.key !in usedPoolKeys
            }
            if (candidates.isEmpty()) return@withLock null
            // Four random bytes and the candidate count are handed to randomIndex to choose the
            // entry.
            val index = randomIndex(
                randomBytes(Int.SIZE_BYTES),
                candidates.size,
            )
            val picked = candidates[index]
            // The key is recorded under the same lock as the filter. Concurrent attempts therefore
            // cannot pick the same pool ticket while the key is remembered.
            usedPoolKeys.addLast(picked.key)
            while (usedPoolKeys.size > MAX_REMEMBERED_POOL_KEYS) {
                usedPoolKeys.removeFirst()
            }
            // Pool slots use the manifest's responseBase. Personal slots use the ticket's own.
            Slot(picked.key, picked.url, manifest.payload.responseBase, personal = false)
        }
    }

    /**
     * Исполнить запрос через бридж: ≤ [MAX_ATTEMPTS] попыток, переживая
     * одно истечение (`EXPIRED`) с принудительным обновлением манифеста.
     */
    internal suspend fun execute(call: BridgeCall): BridgeAnswer {
        // Only one EXPIRED is survived per call; a second one throws "expired".
        var expiredOnce = false
        var forceManifest = false
        // The reason reported if all attempts end without an answer or a terminal result.
        var lastLost = "none"
        repeat(MAX_ATTEMPTS) {
            // This pause also covers a BUSY received by an earlier execute call. While it lasts,
            // the call fails at once with the remaining wait in seconds.
            val waitMillis = busyUntilMonotonicMillis - clock.monotonicMillis()
            if (waitMillis > 0) {
                throw S3BridgeUnavailableException("busy", ceilSeconds(waitMillis))
            }
            // The forced refresh is consumed here, so only the attempt right after an EXPIRED
            // refetches the manifest.
            val refresh = forceManifest
            forceManifest = false
            val result = attempt(call, forceManifest = refresh)
            // it counts from 0, so with 3 attempts the last one is it == 2.
            val lastAttempt = it == MAX_ATTEMPTS - 1
            when (result) {
                is AttemptResult.Answered -> return result.answer
                is AttemptResult.Rejected -> throw S3BridgeRejectedException(result.reason)
                is AttemptResult.Unavailable ->
                    throw S3BridgeUnavailableException(result.reason, null)
                is AttemptResult.Lost -> lastLost = result.reason
                is AttemptResult.Expired -> {
                    if (expiredOnce) throw S3BridgeUnavailableException("expired", null)
                    expiredOnce = true
                    forceManifest = true
                    lastLost = "expired"
                }
                is AttemptResult.Busy -> {
                    // Следующие вызовы тоже уважают retry_after.
                    busyUntilMonotonicMillis =
                        clock.monotonicMillis() + result.retryAfterSeconds * MILLIS_PER_SECOND
                    if (lastAttempt || result.retryAfterSeconds > 15) {
                        throw S3BridgeUnavailableException("busy", result.retryAfterSeconds)
                    }
                    clock.sleep(result.retryAfterSeconds * MILLIS_PER_SECOND)
                    lastLost = "busy"
                }
                is AttemptResult.UpstreamUnavailable -> {
                    // UpstreamUnavailable never throws here. The backoff is given the 1-based
                    // attempt number. After the last attempt, the loop ends and the final throw
                    // reports "upstream_unavailable".
                    if (!lastAttempt)
                        clock.sleep(upstreamBackoffMillis(result.retryAfterSeconds, it + 1))
                    lastLost = "upstream_unavailable"
                }
            }
        }
        // Попытки исчерпаны без дешифрованного ответа.
        throw S3BridgeUnavailableException(lastLost, null)
    }

    /** Одна попытка: put → poll → open. Терминальность решает [execute]. */
    private suspend fun attempt(call: BridgeCall, forceManifest: Boolean): AttemptResult {
        // A failed manifest load becomes a terminal Unavailable, for example "manifest_fetch".
        val manifest = when (val fetched = currentManifest(forceManifest = forceManifest)) {
            is ManifestFetch.Ok -> fetched
            is ManifestFetch.Failed -> return AttemptResult.Unavailable("manifest_" + fetched.reason)
        }
        val accepted = manifest.manifest
        val slot = chooseSlot(manifest) ?: return noSlot(manifest)

        // A fresh rid for each attempt. It is checked against the response below, so an answer
        // carrying another rid is rejected.
        val rid = Uuid.random().toString()
        val request = S3BridgeRequestMapper.encodeRequest(
            call = call,
            rid = rid,
            timestamp = correctedNow(),
            ticketKey = slot.key,
        )
        // Size and crypto failures are Rejected, which execute treats as terminal with no retry.
        val sealed = try {
            S3BridgeEnvelope.sealRequest(crypto, accepted.key.keyId, accepted.key.publicKey, request)
        } catch (error: S3BridgeRequestTooLargeException) {
            return AttemptResult.Rejected("too_large")
        } catch (_: S3BridgeCryptoException) {
            return AttemptResult.Rejected("crypto")
        }

        // put returns null only when the object was stored; any other outcome ends this attempt.
        put(slot, sealed.requestObject)?.let { return it }

        // A null poll result means no answer arrived within the manifest's poll schedule, which
        // makes the attempt a retryable Lost.
        val polled = bucket.poll(
            url = slot.responseBase + sealed.responseName,
            schedule = accepted.payload.poll,
        ) ?: return AttemptResult.Lost("timeout")

        val plaintext = try {
            S3BridgeEnvelope.openResponse(crypto, sealed.responseSecret, sealed.encapsulatedKey, polled)
        } catch (_: S3BridgeCryptoException) {
            return AttemptResult.Lost("decrypt")
        } ?: return AttemptResult.Lost("decrypt")
        // Unknown fields are ignored. Any decode failure, or a null result, becomes
        // Lost("response_json").
        val response = runCatching {
            responseJson.decodeFromString<BridgeResponse>(plaintext.decodeToString())
        }.getOrNull() ?: return AttemptResult.Lost("response_json")
        // Both the version (which must be 1) and this attempt's rid must match.
        if (response.v != 1 || response.rid != rid) return AttemptResult.Lost("rid")
        return classify(response)
    }

    /** PUT запроса в слот; отказ по личному тикету сбрасывает этот тикет. */
    private suspend fun put(slot: Slot, requestObject: ByteArray): AttemptResult? =
        when (bucket.put(slot.url, requestObject)) {
            S3BridgeBucket.PutOutcome.STORED -> null
            S3BridgeBucket.PutOutcome.FAILED -> AttemptResult.Lost("put")
            // Only personal tickets are dropped. A refused pool key simply stays in usedPoolKeys.
            S3BridgeBucket.PutOutcome.REFUSED -> {
                if (slot.personal) store.dropPersonal()
                AttemptResult.Lost("put_refused")
            }
        }

    /** Исход попытки по дешифрованному ответу бриджа. */
    private suspend fun classify(response: BridgeResponse): AttemptResult {
        return when (response.kind) {
            "upstream" -> {
                // A status outside 100..599 is treated as a lost attempt, not an answer.
                if (response.status !in HTTP_STATUS_RANGE) return AttemptResult.Lost("status")
                // Tickets returned with an answer are added to the store using the corrected time.
                response.tickets?.let { tickets -> store.addBatch(tickets, correctedNow()) }
                // The first header whose name equals Retry-After, ignoring case, supplies
                // retryAfter.
                AttemptResult.Answered(
                    BridgeAnswer(
                        status = response.status,
                        retryAfter = response.headers.entries
                            .firstOrNull { it.key.equals(RETRY_AFTER, ignoreCase = true) }?.value,
                        body = response.body?.toString(),
                    ),
                )
            }
            "bridge" -> when (response.error) {
                "EXPIRED" -> AttemptResult.Expired
                "BUSY" -> AttemptResult.Busy(response.retryAfter.coerceAtLeast(1))
                "UPSTREAM_UNAVAILABLE" -> AttemptResult.UpstreamUnavailable(response.retryAfter.coerceAtLeast(0))
                "BAD_REQUEST" -> AttemptResult.Rejected("bad_request")
                else -> AttemptResult.Rejected("bridge_error")
            }
            else -> AttemptResult.Lost("kind")
        }
    }

    private suspend fun currentManifest(forceManifest: Boolean): ManifestFetch {
        return manifestMutex.withLock {
            // The cache is reused only when the refresh is not forced and isFresh holds.
            val cached = cachedManifest?.takeIf { !forceManifest && isFresh(it) }
            if (cached != null) return ManifestFetch.Ok(cached)

            // The body is capped at MANIFEST_MAX_BYTES. A failed fetch may fall back to the stale
            // cache.
            val fetched = bucket.fetch(config.manifestUrl, MANIFEST_MAX_BYTES)
                ?: return staleOr("fetch", forceManifest)
            val localNow = clock.wallSeconds()
            val dateOffset = S3BridgeClockOffset.fromDateHeader(fetched.dateHeader, localNow)
            // With localNow 1_000 and a Date header giving an offset of +30, the epoch is 1_030. A
            // forced refresh without a Date header passes a null epoch rather than the stored
            // offset.
            val epoch = when {
                dateOffset != null -> localNow + dateOffset
                // Без заголовка Date: при принудительном обновлении эпохи нет,
                // иначе — сохранённый офсет.
                forceManifest -> null
                else -> offsetSeconds?.let { localNow + it }
            }
            val verdict = S3BridgeManifests.verify(
                crypto = crypto,
                manifestObject = fetched.body.decodeToString(),
                config = config,
                nowEpochSeconds = epoch,
                minSeq = store.highestSeq(),
            )
            val accepted = when (verdict) {
                is ManifestVerdict.Rejected -> return ManifestFetch.Failed(verdict.reason)
                is ManifestVerdict.Accepted -> verdict
            }
            // Офсет из Date, иначе из serverTime проверенного манифеста.
            accept(accepted, dateOffset ?: (accepted.payload.serverTime - localNow))
        }
    }

    /** Сбой загрузки: неистёкший кэш как stale, иначе `Failed`. */
    private fun staleOr(reason: String, forceManifest: Boolean): ManifestFetch {
        // A forced refresh never falls back. Otherwise the cache is still served after its 60 s
        // lifetime, up to expiresAt.
        val stale = cachedManifest?.takeIf {
            !forceManifest && correctedNow() <= it.payload.expiresAt
        }
        return if (stale != null) ManifestFetch.Ok(stale, reason) else ManifestFetch.Failed(reason)
    }

    /**
     * Age is measured on monotonic time; expiry uses corrected wall time.
     */
    private fun isFresh(accepted: AcceptedManifest): Boolean =
        clock.monotonicMillis() - accepted.fetchedAtMillis <= MANIFEST_CACHE_MILLIS &&
            correctedNow() <= accepted.payload.expiresAt

    private suspend fun accept(
        verdict: ManifestVerdict.Accepted,
        offset: Long,
    ): ManifestFetch {
        val payload = verdict.payload
        // responseBase должен быть https и оканчиваться на `/`.
        if (!(payload.responseBase.startsWith(HTTPS) && payload.responseBase.endsWith("/"))) {
            return ManifestFetch.Failed("response_base")
        }
        offsetSeconds = offset
        // accept runs while currentManifest holds manifestMutex, so these updates are made under
        // the lock.
        store.recordSeq(payload.seq)
        if (usedPoolSeq != payload.seq) {
            usedPoolKeys.clear()
            usedPoolSeq = payload.seq
        }
        val accepted = AcceptedManifest(
            payload = payload,
            key = verdict.key,
            fetchedAtMillis = clock.monotonicMillis(),
        )
        cachedManifest = accepted
        return ManifestFetch.Ok(accepted)
    }

    /**
     * Takes the lock itself, because noSlot calls it outside the lock.
     */
    private suspend fun invalidateManifest() = manifestMutex.withLock { cachedManifest = null }

    // Время по часам устройства с поправкой на офсет сервера.
    private fun correctedNow(): Long = clock.wallSeconds() + (offsetSeconds ?: 0)

    /** Можно ли сейчас пробовать бридж: нет BUSY-паузы и есть слот в пуле или личный тикет. */
    internal suspend fun canAttempt(): Boolean {
        // The pool counts as closed only when a fresh cached manifest has no tickets. With no
        // cache, or only a stale one, this returns true.
        if (busyUntilMonotonicMillis - clock.monotonicMillis() > 0) return false
        val closedPool = manifestMutex.withLock {
            cachedManifest?.takeIf(::isFresh)?.payload?.tickets?.isEmpty()
        } ?: false
        if (!closedPool) return true
        return store.hasPersonal(correctedNow())
    }

    companion object {
        const val MAX_ATTEMPTS = 3

        /** Сколько живёт проверенный манифест в памяти. */
        const val MANIFEST_CACHE_MILLIS = 60_000L

        /**
         * 256 KiB, the largest manifest body fetch will read.
         */
        private const val MANIFEST_MAX_BYTES = 262_144
        /**
         * The cap on usedPoolKeys.
         */
        private const val MAX_REMEMBERED_POOL_KEYS = 256

        private const val RETRY_AFTER = "Retry-After"
        private const val HTTPS = "https://"
        private val HTTP_STATUS_RANGE = 100..599

        /**
         * Returns null unless both config and crypto are present and the bridge is enabled. The
         * real clock and secureRandomBytes are wired in here.
         */
        fun create(
            config: S3BridgeConfig?,
            crypto: S3BridgeCrypto?,
            http: HttpClient,
            preferences: PreferencesStore,
        ): S3BridgeTransport? {
            // Без конфигурации, крипто или при выключенном бридже транспорта нет.
            if (config == null || crypto == null || !config.enabled) return null
            return S3BridgeTransport(
                config = config,
                crypto = crypto,
                http = http,
                store = S3BridgeTicketStore(preferences, config.env),
                clock = S3BridgeClock.System,
                randomBytes = ::secureRandomBytes,
            )
        }
    }
}
