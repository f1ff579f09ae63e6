/*
 * Names the two things a web checkout can buy: a subscription or whitelist traffic.
 */
package com.brivofen.data.billing.appstore

enum class WebCheckoutKind {
    SUBSCRIPTION,
    WHITELIST_TRAFFIC,
}
