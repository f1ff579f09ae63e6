package com.brivofen.data.billing

/**
 * Where this visitor may buy from.
 *
 * One value covers every combination, so readers narrow the channel instead
 * of deciding from separate flags.
 */
enum class PurchaseChannel {
  /** No channel can complete a purchase; the client offers none. */
  NONE,

  /** Only the external payment sheet can sell to this visitor. */
  EXTERNAL,

  /** Only Google Play can sell to this visitor. */
  GOOGLE_PLAY,

  /** Buyable outside Google Play and through its billing flow. */
  EXTERNAL_AND_GOOGLE_PLAY;

  /** True when any payment surface should offer itself. */
  val offersPurchase: Boolean get() = this != NONE

  /** True when the external sheet must be offered. */
  val allowsExternalPayment: Boolean
    get() = this == EXTERNAL || this == EXTERNAL_AND_GOOGLE_PLAY

  /** True when Google Play's own billing flow completes the purchase. */
  val sellsThroughGooglePlay: Boolean
    get() = this == GOOGLE_PLAY || this == EXTERNAL_AND_GOOGLE_PLAY
}
