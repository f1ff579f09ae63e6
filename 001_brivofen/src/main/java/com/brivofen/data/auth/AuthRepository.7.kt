package com.brivofen.data.auth

import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AuthRepository(
    private val accountAuthApi: AccountAuthApi,
    private val deviceInfoSource: DeviceInfoSource,
) {
    /**
     * Asks the backend to create a new account for the current device.
     *
     * Tokens are only kept when they pass [OpaqueTokens.isValid].
     * Cancellation is rethrown; any other failure is returned as a failed [Result].
     */
    suspend fun createAccountNumberAccount(): Result<CreatedAccount> {
        return try {
            val response = accountAuthApi.createAccount(AccountCreateRequest(deviceInfoSource.current()))
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                // The raw Retry-After header is passed on unparsed, and may be null.
                throw ErrorMapper.fromApiResponse(response.status.value, body, response.headers["Retry-After"])
            }

            val data = response.body<AccountAuthApiResponse>().data
                ?: error("Account creation returned no data")
            // A blank account number counts as missing and turns the whole call into a failure.
            val accountNumber = data.accountNumber?.takeIf { it.isNotBlank() }
                ?: error("Missing account number in response")
            // Tokens that fail validation are dropped rather than failing the call, so
            // completeAccountCreation falls back to logging in with the account number.
            val tokens = data.tokens?.takeIf { OpaqueTokens.isValid(it.token) }

            Result.success(
                CreatedAccount(
                    accountNumber = accountNumber,
                    tokens = tokens,
                    userId = data.user?.userId
                )
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating; this catch has to come before
            // the Throwable catch or cancellation would be turned into a failed Result.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Signs the user in after account creation: persists the tokens returned by
     * [createAccountNumberAccount] if there are any, otherwise logs in with the
     * account number.
     */
    suspend fun completeAccountCreation(account: CreatedAccount): Result<Unit> {
        val tokens = account.tokens
            ?: return loginWithAccountNumber(account.accountNumber)
        return try {
            val normalized = AccountNumber.normalize(account.accountNumber)
            persistAccountSession(tokens, normalized, account.userId)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
