package com.brivofen.data.billing

import com.brivofen.data.network.withRetry
import kotlin.Result

class BillingRepository {
    /**
     * Suspends, so call it from a coroutine; the outcome comes back as a Result.
     */
    suspend fun getSubscription(): Result<SubscriptionInfo> = withRetry {
        fetchSubscription()
    }

}
