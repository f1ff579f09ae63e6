package com.brivofen.data.billing.whitelist

/** Path of the whitelist pack lineup. */
private const val PACKS_PATH = "api/v1/billing/whitelist/packs"

/** Path of the whitelist pack checkout. */
private const val CHECKOUT_PATH = "api/v1/billing/whitelist/checkout"

/** Path of the caller's whitelist pack purchases. */
private const val PURCHASES_PATH = "api/v1/billing/whitelist/purchases"

/** Header carrying the idempotency key of a checkout. */
private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
