package com.brivofen.data.billing

/** Predicate that is true for the "logged out" state. */
internal class LoggedOutPredicate : suspend (Boolean) -> Boolean {
    /**
     * Yields true exactly when the loggedIn reading is false.
     */
    override suspend fun invoke(loggedIn: Boolean): Boolean = !loggedIn
}
