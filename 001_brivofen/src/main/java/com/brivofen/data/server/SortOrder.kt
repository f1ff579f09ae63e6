package com.brivofen.data.server

/** Sort order for the server list. */
enum class SortOrder { A_TO_Z, Z_TO_A, BY_PING, BY_LOAD }
