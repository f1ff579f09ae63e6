package com.brivofen.data.push

/**
 * Shows and clears push notifications.
 */
interface PushPresenter {
    /**
     * Clears every shown push, not only those of one channel or tag.
     */
    suspend fun cancelAll()

    suspend fun present(message: PushMessage)
}
