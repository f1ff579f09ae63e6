package com.brivofen.data.billing

/** Where a purchase started. */
enum class PurchaseSource {
  /** The payment sheet's own flow. */
  EXTERNAL,

  /** Google Play's billing path. */
  STORE,
}
