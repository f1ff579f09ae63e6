/*
 * Covers device-code sign-in, device management and install codes against the backend's account
 * routes. A device code is minted and polls as Pending until the routes approve it; the next poll
 * gives a claim that completes the session. The device test moves this program to a second device
 * through an install code, then checks list order, renaming, revoking and the refusal to revoke
 * the current device. Accounts made by earlier tests stay on the shared backend.
 */
package com.brivofen.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.deviceauth.DeviceAuthPollOutcome
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DeviceSignInTest : AccountsTestBase() {
    private val auth = graph.authRepository

    /**
     * Creates an account and completes its creation, so this program is signed in, and returns the
     * account number.
     */
    private suspend fun signUp(): String =
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }.accountNumber

    @Test
    fun `a device code is minted, approved elsewhere and completes a sign-in`() = runBlocking {
        // An account exists, but this device is not signed in to it.
        val created = auth.createAccountNumberAccount().getOrThrow()
        val repo = graph.deviceAuthRepository
        val code = repo.mintCode().getOrThrow()
        // The full verification link is the backend base, then "link/#", then the user code.
        assertEquals("${backend.baseUrl}link/#${code.userCode}", code.verificationUriComplete)
        assertIs<DeviceAuthPollOutcome.Pending>(repo.poll(code.deviceCode))

        accounts.approveDeviceCode(code.userCode, created.accountNumber)
        // assertIs returns the outcome as Authorized, so its claim can be read directly.
        val claim = assertIs<DeviceAuthPollOutcome.Authorized>(repo.poll(code.deviceCode)).claim
        repo.completeSession(claim).getOrThrow()
        assertTrue(auth.isLoggedIn.value)
        assertEquals(created.userId.toString(), auth.currentUser.first()?.userId)
        // A redeemed code is gone.
        assertSame(DeviceAuthPollOutcome.Gone, repo.poll(code.deviceCode))
    }

    @Test
    fun `devices are listed, renamed and revoked, but not this one`() = runBlocking {
        val number = signUp()
        val devices = graph.devicesRepository
        val first = devices.currentDeviceId()
        // A second device joins by install code and this program continues as that device.
        val code = graph.installCodesRepository.create().getOrThrow()
        graph.installCodesRepository.redeem(code.code, "second-device", "Laptop").getOrThrow()

        val listed = devices.listDevices().getOrThrow()
        // The current device, "second-device", is listed first, then the device this program
        // started as.
        assertEquals(listOf("second-device", first), listed.devices.map { it.deviceId })
        assertTrue(listed.devices.first().isCurrent)
        // Two devices fill the limit of 2, and the answer marks the limit as reported.
        assertEquals(2 to true, listed.meta.limit to listed.meta.limitReported)
        // The name is trimmed: "  Work laptop " comes back as "Work laptop".
        assertEquals("Work laptop", devices.renameDevice("second-device", "  Work laptop ").getOrThrow().deviceName)
        // The new name sticks: the next list does not take this device's name from its headers again.
        assertEquals("Work laptop", devices.listDevices().getOrThrow().devices.single { it.isCurrent }.deviceName)
        devices.revokeDevice(first).getOrThrow()
        // Revoking the first device leaves only the current one on the account.
        assertEquals(setOf("second-device"), accounts.deviceIds(number))
        assertSame(AppError.Vpn.CannotRevokeSelf, devices.revokeDevice("second-device").exceptionOrNull())
    }

    @Test
    fun `an install code is created, listed, redeemed by a second device and revoked`() = runBlocking {
        signUp()
        val owner = auth.currentUser.first()?.userId
        val codes = graph.installCodesRepository
        val redeemed = codes.create().getOrThrow()
        val spare = codes.create().getOrThrow()
        // Both codes are active before either is used. Sets are compared, so the listing order is
        // not checked.
        assertEquals(setOf(redeemed.id, spare.id), codes.listActive().getOrThrow().map { it.id }.toSet())

        val data = codes.redeem(redeemed.code, "tablet", "Tablet").getOrThrow()
        assertEquals("tablet", data.deviceId)
        // Redeeming under the same account leaves the signed-in user unchanged.
        assertEquals(owner, auth.currentUser.first()?.userId)
        codes.revoke(spare.id).getOrThrow()
        // One code was used and the other revoked, so none is listed as active.
        assertEquals(emptyList(), codes.listActive().getOrThrow())
        // A used code cannot be redeemed again.
        assertSame(AppError.Install.CodeExpired, codes.redeem(redeemed.code, "phone", "Phone").exceptionOrNull())
    }
}
