package com.brivofen.data.billing

/** The mobile store a [StoreSubscription] runs on. */
enum class StoreProvider { GOOGLE_PLAY, APP_STORE }
