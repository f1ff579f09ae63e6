/*
 * Maps each purchase kind to the string that PendingPurchaseStore checks stored purchases against.
 */
package com.brivofen.data.billing

enum class PurchaseKind(val wire: String) {
    SUBSCRIPTION("subscription"),
}
