/*
 * Holds the path-placeholder pattern and protocol version shared by the bridge.
 */
package com.brivofen.data.network.s3bridge

import kotlin.text.Regex

internal val PATH_PARAM = Regex("\\{([a-z_]+)\\}")

const val PROTOCOL_VERSION: Int = 1
