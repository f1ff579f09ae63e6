/*
 * Holds a seven-day registration age limit: 604,800,000 milliseconds.
 */
package com.brivofen.data.push

private const val REGISTRATION_MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000
