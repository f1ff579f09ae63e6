package com.brivofen.data.server

/** Load bands of a server's load percent (see [serverLoadLevel]). */
enum class ServerLoadLevel { LOW, MODERATE, SATURATED }
