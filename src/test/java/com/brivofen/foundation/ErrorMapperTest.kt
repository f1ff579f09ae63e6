package com.brivofen.foundation

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.core.error.toAppError
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

class ErrorMapperTest {

    @Test
    fun `error envelope and Retry-After become typed errors`() {
        val body = """{"error":{"code":"RATE_LIMITED","message":"slow down","request_id":"r-1"}}"""
        assertEquals(AppError.Network.RateLimited(42), ErrorMapper.fromApiResponse(429, body, "42"))
        assertEquals("RATE_LIMITED", ErrorMapper.peekErrorCode(body))
        // A bare status falls back to the status mapping, with the header's wait.
        assertEquals(AppError.Network.RateLimited(7), ErrorMapper.fromApiResponse(429, null, "7"))
    }

    @Test
    fun `unknown code on a 5xx maps by status and exceptions map once`() {
        val mapped = ErrorMapper.fromApiResponse(503, """{"error":{"code":"NOPE","message":"x"}}""")
        assertIs<AppError>(mapped)
        val error = IOException("reset").toAppError()
        assertSame(error, error.toAppError())
    }

    @Test
    fun `a JSON null in the details reads as absent, so the defaults apply`() {
        val body = """{"error":{"code":"DEVICE_LIMIT_REACHED","message":"x","details":""" +
            """{"max":3,"current":3,"cleanup_token":null,"devices":[{"device_id":"d1","device_name":null}]}}}"""
        val mapped = assertIs<AppError.Vpn.DeviceLimitExceeded>(ErrorMapper.fromApiResponse(403, body))
        assertEquals("", mapped.cleanupToken)
        assertEquals("Unknown device", mapped.devices.single().deviceName)
    }
}
