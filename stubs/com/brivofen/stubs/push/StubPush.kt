// Stands in for the push service the app's platform layer provides (outside this repository):
// PushAddressSource (hands out an address of its own on first registration), PushEnvironmentSource
// (a fixed environment) and PushPresenter (records what it was asked to show or clear).
package com.brivofen.stubs.push

import com.brivofen.data.push.PushAddress
import com.brivofen.data.push.PushAddressSource
import com.brivofen.data.push.PushAddressType
import com.brivofen.data.push.PushEnvironment
import com.brivofen.data.push.PushEnvironmentSource
import com.brivofen.data.push.PushFormFactor
import com.brivofen.data.push.PushMessage
import com.brivofen.data.push.PushPermission
import com.brivofen.data.push.PushPlatform
import com.brivofen.data.push.PushPresenter
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubPushAddressSource : PushAddressSource {
    override val address = MutableStateFlow<PushAddress?>(null)

    override suspend fun ensureRegistered() {
        address.compareAndSet(null, PushAddress("stub-" + UUID.randomUUID(), PushAddressType.FCM_TOKEN))
    }
}

class StubPushEnvironmentSource(private val appVersion: String) : PushEnvironmentSource {
    override val registrationAllowed = true

    override suspend fun snapshot() = PushEnvironment(
        platform = PushPlatform.ANDROID,
        appId = "com.brivofen",
        formFactor = PushFormFactor.TABLET,
        locale = Locale.getDefault().toLanguageTag(),
        utcOffsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000,
        appVersion = appVersion,
        permission = PushPermission.AUTHORIZED,
        osChannels = null,
    )
}

class StubPushPresenter : PushPresenter {
    val shown = CopyOnWriteArrayList<PushMessage>()

    @Volatile
    var cancelAllCalls = 0

    override suspend fun cancelAll() {
        cancelAllCalls++
        shown.clear()
    }

    override suspend fun present(message: PushMessage) {
        shown += message
    }
}
