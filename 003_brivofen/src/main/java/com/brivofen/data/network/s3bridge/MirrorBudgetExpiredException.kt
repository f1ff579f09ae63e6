/*
 * An IOException with a fixed message, so any code that catches IOException also catches it.
 */
package com.brivofen.data.network.s3bridge

import java.io.IOException

class MirrorBudgetExpiredException : IOException("mirror did not answer within 3000 ms")
