package com.brivofen.data.push

/**
 * Combines a [PushAddress] and a [PushEnvironment] into one [PushRegistrationRequest].
 */
fun buildPushRegistrationRequest(
    address: PushAddress,
    environment: PushEnvironment,
): PushRegistrationRequest =
    PushRegistrationRequest(
        address.provider.wire,
        address.type.wire,
        address.value,
        environment.appId,
        environment.apnsEnvironment?.wire,
        environment.fcmProjectId,
        environment.platform.wire,
        environment.formFactor.wire,
        environment.locale,
        environment.utcOffsetMinutes,
        environment.appVersion,
        environment.permission.wire,
        environment.osChannels,
    )
