/*
 * Lists payment methods, each carrying the lowercase string that PaymentOption sends and matches
 * in fromWire.
 */
package com.brivofen.data.billing

/**
 * Changing a wire value stops stored selections from mapping back through fromWire.
 */
enum class PaymentMethod(val wire: String) {
    SBP("sbp"),

    CARD("card"),

    CRYPTO("crypto"),

    INTERNATIONAL("international"),

    ERIP("erip"),

    SBERPAY("sberpay"),
}
