/*
 * Holds the play and web referral link strings, with no serialization annotations.
 */
package com.brivofen.data.referral

data class ReferralLinks(val play: String, val web: String)
