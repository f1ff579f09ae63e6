/*
 * Unit tests for two pure S3 bridge helpers. S3BridgeEnvelope pads every request to
 * PLAINTEXT_SIZE, unpad accepts only intact padding, and it refuses JSON larger than
 * MAX_REQUEST_JSON. S3BridgeClockOffset turns a Date header into a server-minus-local offset in
 * seconds, or null when the header is missing or cannot be parsed.
 */
package com.brivofen.network

import com.brivofen.data.network.s3bridge.S3BridgeClockOffset
import com.brivofen.data.network.s3bridge.S3BridgeEnvelope
import com.brivofen.data.network.s3bridge.S3BridgeRequestTooLargeException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** The S3 bridge's envelope padding and its server-clock estimate. */
class S3BridgeRulesTest {

    @Test
    fun `every request is padded to one size, and only a clean padding opens`() {
        val json = """{"op":"auth.me"}""".encodeToByteArray()
        val padded = S3BridgeEnvelope.padRequest(json)
        // The size is the same whatever the JSON length, so request sizes do not reveal the
        // operation.
        assertEquals(S3BridgeEnvelope.PLAINTEXT_SIZE, padded.size)
        assertContentEquals(json, S3BridgeEnvelope.unpad(padded))
        // Setting the final byte to 1 corrupts the padding, and unpad answers with null rather
        // than returning bytes.
        assertNull(S3BridgeEnvelope.unpad(padded.copyOf().also { it[it.size - 1] = 1 }))
        assertFailsWith<S3BridgeRequestTooLargeException> {
            // One byte over MAX_REQUEST_JSON throws instead of producing a larger envelope.
            S3BridgeEnvelope.padRequest(ByteArray(S3BridgeEnvelope.MAX_REQUEST_JSON + 1))
        }
    }

    @Test
    fun `the server clock offset comes from the Date header, in whole seconds`() {
        // 00:16:40 is 1000 s after the epoch.
        assertEquals(10, S3BridgeClockOffset.fromDateHeader("Thu, 01 Jan 1970 00:16:40 GMT", localNowSeconds = 990))
        // The same server time against a local clock of 4600 gives 1000 − 4600 = −3600, so the
        // server is an hour behind.
        assertEquals(-3600, S3BridgeClockOffset.fromDateHeader("Thu, 01 Jan 1970 00:16:40 GMT", localNowSeconds = 4600))
        // Text that is not an HTTP date gives null instead of an offset.
        assertNull(S3BridgeClockOffset.fromDateHeader("yesterday", localNowSeconds = 990))
        assertNull(S3BridgeClockOffset.fromDateHeader(null, localNowSeconds = 990))
    }
}
