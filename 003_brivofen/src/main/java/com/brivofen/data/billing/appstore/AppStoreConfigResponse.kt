/*
 * Wraps the config payload under the key data; a missing key decodes to null.
 */
package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AppStoreConfigResponse(@SerialName("data") val data: AppStoreConfigDto? = null)
