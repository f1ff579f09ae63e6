package com.brivofen.core.error

/**
 * An existing AppError is returned as is, so mapping it twice never wraps it again.
 */
fun Throwable.toAppError(): AppError =
    this as? AppError ?: ErrorMapper.fromException(this)
