package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.push.PushRegistrationSink
import com.brivofen.data.subscription.Tier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every token-derived flow below is fetched from tokenManager once, while this class is
 * constructed, so tokenManager must be able to supply them by then.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val accountAuthApi: AccountAuthApi,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
    // Optional push registration sink; null when none is provided.
    private val pushRegistrations: PushRegistrationSink? = null,
    private val sessionCheck: SessionCheckRoutes,
) {
    /**
     * Nullable, so collectors see three states and must handle null apart from false.
     */
    val isLoggedIn: StateFlow<Boolean?> = tokenManager.isLoggedIn()
    val isTokenCacheReady: StateFlow<Boolean> = tokenManager.isCacheInitialized()
    val isScoped: StateFlow<Boolean> = tokenManager.isScoped()
    val ownerUserId: StateFlow<Long?> = tokenManager.getOwnerUserId()
    val currentUser: Flow<UserInfo?> = tokenManager.currentUser
    val sessionLifecycle: Flow<Boolean> = tokenManager.getSessionLifecycle()
    val pendingLogoutReason: StateFlow<LogoutReason?> = tokenManager.getPendingLogoutReason()

    // Current subscription tier; starts as Tier.Free.
    private val _tier = MutableStateFlow<Tier>(Tier.Free)

    // Whether the tier has been confirmed; starts false.
    private val _tierConfirmed = MutableStateFlow(false)

    // Non-null while a device-limit error is waiting to be shown.
    private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)
    /**
     * Read-only view; only this class can set or clear the pending error, and likewise tier and
     * tierConfirmed below.
     */
    val pendingDeviceLimit: StateFlow<AppError.Vpn.DeviceLimitExceeded?> =
        _pendingDeviceLimit.asStateFlow()

    val tier: StateFlow<Tier> = _tier.asStateFlow()

    val tierConfirmed: StateFlow<Boolean> = _tierConfirmed.asStateFlow()

}
