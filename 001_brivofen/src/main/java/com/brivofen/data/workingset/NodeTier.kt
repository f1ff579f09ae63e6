/*
 * Two-value tier enum, HOT or COLD, with no fields or behavior.
 */
package com.brivofen.data.workingset

enum class NodeTier { HOT, COLD }
