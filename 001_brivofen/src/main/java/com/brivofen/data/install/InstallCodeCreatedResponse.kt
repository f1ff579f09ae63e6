/*
 * Serializable envelope that wraps InstallCodeCreatedData under the key data, which may be null.
 */
package com.brivofen.data.install

import kotlinx.serialization.Serializable

@Serializable
data class InstallCodeCreatedResponse(
    val data: InstallCodeCreatedData?,
)
