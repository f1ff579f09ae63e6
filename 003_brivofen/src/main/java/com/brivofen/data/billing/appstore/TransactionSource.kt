/*
 * Lists the source tags a transaction can carry; nothing here gives them behaviour.
 */
package com.brivofen.data.billing.appstore

enum class TransactionSource {
    PURCHASE, UPDATES, UNFINISHED, RESTORE, OWNED, RESEND
}
