/*
 * Models the four results of fetching Google Play config, and only Enabled carries a config.
 */
package com.brivofen.data.billing.googleplay

sealed interface ConfigOutcome {

      data class Enabled(val config: GooglePlayConfig) : ConfigOutcome

      data object Disabled : ConfigOutcome

      data class RateLimited(val retryAfterSeconds: Long?) : ConfigOutcome

      data object Failed : ConfigOutcome
  }
