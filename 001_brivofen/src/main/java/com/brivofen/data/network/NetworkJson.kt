package com.brivofen.data.network

import kotlinx.serialization.json.Json

/** Single [Json] instance for network payloads. */
val networkJson: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
  encodeDefaults = true
  // Nulls for non-nullable properties and unknown enum values fall back to property defaults.
  coerceInputValues = true
}
