/*
 * Two values, WALK and PROBE, for where a key came from.
 */
package com.brivofen.data.realdelay

enum class KeySource { WALK, PROBE }
