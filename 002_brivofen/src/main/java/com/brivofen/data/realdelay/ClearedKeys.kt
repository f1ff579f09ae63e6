package com.brivofen.data.realdelay

/**
 * Итог очистки: сколько ключей снято и скольким ногам перестали доверять.
 */
class ClearedKeys(
    val keys: Int,
    val distrustedLegs: Int,
)
