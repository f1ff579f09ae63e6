/*
 * Picks the auth page; buildAuthUrl maps LOGIN to path "login" and SIGNUP to "signup".
 */
package com.brivofen.data.auth.web

enum class WebAuthPage { LOGIN, SIGNUP }
