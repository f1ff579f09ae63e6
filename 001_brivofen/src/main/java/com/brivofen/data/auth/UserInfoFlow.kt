/*
 * Adapts a flow of preference maps into a flow of user info by collecting the source through a
 * map-converting collector.
 */
package com.brivofen.data.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps stored preferences to user info.
 */
class UserInfoFlow(
    private val source: Flow<Map<String, String?>>,
    private val manager: TokenManager
) : Flow<UserInfo?> {

    override suspend fun collect(collector: FlowCollector<UserInfo?>) {
        source.collect(UserInfoMapCollector(collector, manager))
    }
}
