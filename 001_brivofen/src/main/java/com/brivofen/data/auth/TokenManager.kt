package com.brivofen.data.auth

import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import kotlin.jvm.internal.Ref
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the session. The access token, its user, the device id and the account-number history
 * live in the [secureStore]; the signed-in user's profile lives in the [preferences], where
 * [currentUser] reads it. The session flows are loaded from the secure store on construction and
 * change only together, in [publish].
 */
class TokenManager(
    internal val secureStore: SecureStore,
    private val preferences: PreferencesStore,
    /** Runs the profile wipe after a revocation seen off a coroutine ([clearTokensSync]). */
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private val accessToken = MutableStateFlow<String?>(null)
    private val loggedIn = MutableStateFlow(false)
    private val scoped = MutableStateFlow(false)
    private val ownerUserId = MutableStateFlow<Long?>(null)
    private val cacheReady = MutableStateFlow(false)
    private val pendingLogoutReason = MutableStateFlow<LogoutReason?>(null)

    /** Set while the user signs out, so the 401s of that sign-out report no logout reason. */
    @Volatile
    private var signingOut = false

    init {
        publish(
            token = secureStore.getString(KEY_ACCESS_TOKEN),
            userId = secureStore.getString(KEY_USER_ID),
            isScoped = secureStore.getBoolean(KEY_SCOPED),
        )
        cacheReady.value = true
    }

    /** The stored user's profile; null when no user id is stored. */
    val currentUser: Flow<UserInfo?> = UserInfoFlow(preferences.data, this)

    fun isLoggedIn(): StateFlow<Boolean> = loggedIn.asStateFlow()

    fun isCacheInitialized(): StateFlow<Boolean> = cacheReady.asStateFlow()

    fun isScoped(): StateFlow<Boolean> = scoped.asStateFlow()

    fun isScopedSync(): Boolean = scoped.value

    /** The signed-in user's numeric id; null when signed out or when the id is not a number. */
    fun getOwnerUserId(): StateFlow<Long?> = ownerUserId.asStateFlow()

    /** Whether a session is present; a switch straight to another user passes through false. */
    fun getSessionLifecycle(): Flow<Boolean> = flow {
        ownerUserId.collect(SessionLifecycleCollector<Long?>(Ref.ObjectRef(), this))
    }

    fun getPendingLogoutReason(): StateFlow<LogoutReason?> = pendingLogoutReason.asStateFlow()

    fun getAccessTokenSync(): String? = accessToken.value

    suspend fun hasValidTokens(): Boolean = !accessToken.value.isNullOrBlank()

    /** Id of the stored session, new for every saved session; null when signed out. */
    suspend fun currentSessionId(): String? =
        if (loggedIn.value) secureStore.getString(KEY_SESSION_ID) else null

    /** This install's device id, created on first use; a sign-in may replace it with the server's. */
    fun getOrCreateDeviceId(): String = synchronized(this) {
        secureStore.getString(KEY_DEVICE_ID)
            ?: Uuid.random().toString().also { secureStore.putString(KEY_DEVICE_ID, it) }
    }

    fun resetDeviceId() = synchronized(this) { secureStore.remove(KEY_DEVICE_ID) }

    /** Stores a full session. [onSaved] runs under the lock before the session flows change. */
    suspend fun saveAuthTokens(response: AuthResponse, onSaved: () -> Unit = {}) = mutex.withLock {
        storeSession(response.token, response.userId, response.deviceId, isScoped = false)
        onSaved()
        publish(response.token, response.userId, isScoped = false)
    }

    /** Stores a scoped session: one issued for a single job, never for the full account. */
    suspend fun persistScopedSession(token: String, userId: Long, deviceId: String?) = mutex.withLock {
        storeSession(token, userId.toString(), deviceId, isScoped = true)
        publish(token, userId.toString(), isScoped = true)
    }

    /** The server called [token]'s session full: lifts the scoped mark if it is still current. */
    suspend fun confirmFullSession(token: String) = mutex.withLock {
        if (token != accessToken.value || !scoped.value) return@withLock
        secureStore.putBoolean(KEY_SCOPED, false)
        scoped.value = false
    }

    /**
     * Saves [profile] if [requestedToken] is still the current token, then runs [onSaved] under the
     * lock. False when the session changed since the profile was requested.
     */
    suspend fun saveUserProfile(profile: UserProfile, requestedToken: String?, onSaved: () -> Unit): Boolean =
        mutex.withLock {
            if (requestedToken == null || requestedToken != accessToken.value) return@withLock false
            putOrRemove(PREF_USER_EMAIL, profile.email.ifBlank { null })
            putOrRemove(PREF_GOOGLE_EMAIL, profile.linkedEmail)
            putOrRemove(PREF_CREATED_AT, profile.createdAt.ifBlank { null })
            profile.accountNumberLast4?.let { preferences.putString(PREF_ACCOUNT_NUMBER_LAST4, it) }
            onSaved()
            true
        }

    suspend fun saveUserEmail(email: String?) = putOrRemove(PREF_USER_EMAIL, email)

    suspend fun saveAccountType(type: AccountType) = preferences.putString(PREF_ACCOUNT_TYPE, type.name)

    suspend fun saveAccountNumberLast4(last4: String) = putOrRemove(PREF_ACCOUNT_NUMBER_LAST4, last4.ifBlank { null })

    internal fun parseAccountTypeOrNull(raw: String?): AccountType? =
        AccountType.entries.firstOrNull { it.name == raw }

    fun saveAccountNumberHistory(accountNumber: String) = AccountNumberHistorySaver(accountNumber, this).save()

    fun getAccountNumberHistory(): String? = secureStore.getString(KEY_ACCOUNT_NUMBER_HISTORY)

    fun hasAccountNumberHistory(): Boolean = !getAccountNumberHistory().isNullOrBlank()

    fun clearAccountNumberHistory() = secureStore.remove(KEY_ACCOUNT_NUMBER_HISTORY)

    fun markSigningOut() {
        signingOut = true
    }

    fun cancelSigningOut() {
        signingOut = false
    }

    /** Records why the session ended, unless the user is signing out. */
    fun emitLogoutReason(reason: LogoutReason) {
        if (!signingOut) pendingLogoutReason.value = reason
    }

    /** The reason was shown; a newer one stays. */
    fun consumeLogoutReason(reason: LogoutReason) {
        pendingLogoutReason.compareAndSet(reason, null)
    }

    /** Ends the session and wipes the profile. */
    suspend fun clearTokens() = mutex.withLock {
        clearSession()
        removeProfile()
    }

    /** Ends the session at once; the profile is wiped on [scope]. */
    fun clearTokensSync() {
        clearSession()
        scope.launch { ProfileWipeAfterRevocation(this@TokenManager).invoke(this) }
    }

    /** Ends the session when [failedToken], rejected by the server, is still the current one. */
    suspend fun revokeSessionIfCurrent(failedToken: String) = mutex.withLock {
        if (failedToken != accessToken.value) return@withLock
        emitLogoutReason(if (scoped.value) LogoutReason.SCOPED_REVOKED else LogoutReason.SESSION_REVOKED)
        clearSession()
        removeProfile()
    }

    internal suspend fun removeProfileLocked() = mutex.withLock { removeProfile() }

    private suspend fun storeSession(token: String, userId: String, deviceId: String?, isScoped: Boolean) {
        // Another user's profile must not show under the new session.
        if (secureStore.getString(KEY_USER_ID) != userId) removeProfile()
        secureStore.putString(KEY_ACCESS_TOKEN, token)
        secureStore.putString(KEY_USER_ID, userId)
        secureStore.putBoolean(KEY_SCOPED, isScoped)
        secureStore.putString(KEY_SESSION_ID, Uuid.random().toString())
        deviceId?.let { secureStore.putString(KEY_DEVICE_ID, it) }
        preferences.putString(PREF_USER_ID, userId)
        putOrRemove(PREF_DEVICE_ID, deviceId)
        pendingLogoutReason.value = null
    }

    private fun clearSession() {
        secureStore.remove(KEY_ACCESS_TOKEN, KEY_USER_ID, KEY_SCOPED, KEY_SESSION_ID)
        signingOut = false
        publish(token = null, userId = null, isScoped = false)
    }

    private suspend fun removeProfile() = preferences.remove(PROFILE_KEYS)

    private fun publish(token: String?, userId: String?, isScoped: Boolean) {
        accessToken.value = token
        scoped.value = token != null && isScoped
        loggedIn.value = token != null
        // Last: the session lifecycle follows the owner, so a session is announced only once the
        // rest of its state is published.
        ownerUserId.value = if (token == null) null else userId?.toLongOrNull()
    }

    private suspend fun putOrRemove(key: String, value: String?) {
        if (value == null) preferences.remove(key) else preferences.putString(key, value)
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SCOPED = "session_scoped"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_ACCOUNT_NUMBER_HISTORY = "account_number_history"

        // Read back by UserInfoMapCollector.
        private const val PREF_USER_ID = "user_id"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_ACCOUNT_TYPE = "account_type"
        private const val PREF_USER_EMAIL = "user_email"
        private const val PREF_GOOGLE_EMAIL = "user_google_email"
        private const val PREF_CREATED_AT = "user_created_at"
        private const val PREF_ACCOUNT_NUMBER_LAST4 = "account_number_last4"
        private val PROFILE_KEYS = arrayOf(
            PREF_USER_ID, PREF_DEVICE_ID, PREF_ACCOUNT_TYPE, PREF_USER_EMAIL, "user_google_id",
            PREF_GOOGLE_EMAIL, PREF_CREATED_AT, "user_updated_at", PREF_ACCOUNT_NUMBER_LAST4,
        )
    }
}
