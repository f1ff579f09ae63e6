/*
 * Names the two engine block kinds, BLOCKED and MISSING, as plain enum constants.
 */
package com.brivofen.core.error

enum class EngineBlockKind {
    BLOCKED,
    MISSING,
}
