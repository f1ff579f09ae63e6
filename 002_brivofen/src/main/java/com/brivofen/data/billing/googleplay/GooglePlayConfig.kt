package com.brivofen.data.billing.googleplay

/**
   * The client-visible Google Play config.
   */
  data class GooglePlayConfig(
      val packageName: String,
      val productId: String,
      val obfuscatedAccountId: String,
      val plans: List<GooglePlayPlan>,
  ) {

      // Leaves obfuscatedAccountId out of the string form.
      override fun toString(): String =
          "GooglePlayConfig(packageName=$packageName, productId=$productId, plans=$plans)"
  }
