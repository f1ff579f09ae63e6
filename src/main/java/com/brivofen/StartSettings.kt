package com.brivofen

/**
 * The values the start takes from outside: each is one system property (`-Dbrivofen.x`) or,
 * failing that, one environment variable (`BRIVOFEN_X`). Unset values keep the code's defaults.
 */
data class StartSettings(
    /** Folder under which the app's data folder is made; null keeps the per-OS default. */
    val dataHome: String? = null,
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
    val webBaseUrl: String = DEFAULT_WEB_BASE_URL,
    /** Comma-separated base URLs of the forwarder directory (`endpoints.json`) mirrors. */
    val directoryMirrors: String = DEFAULT_API_BASE_URL,
    /** Comma-separated https forwarders tried after the directory's. */
    val forwarders: String = DEFAULT_FORWARDERS,
    /** Whether finished connect walks are reported (`api/v1/paths/report`); off in the code. */
    val pathReports: Boolean = false,
    /**
     * Where the S3 bridge's manifest is read (the code's: `https://bridge-prod-pub.storage.example/…`);
     * set, the bridge runs with prod's baked manifest keys. Unset, the API host decides, as in the code.
     */
    val s3BridgeManifestUrl: String? = null,
    /** The proxy core program real-delay runs (`run -c <config>`); by default the stand-in in stubs/. */
    val coreProgram: String = DEFAULT_CORE_PROGRAM,
    /** Comma-separated URLs real-delay probes through the core, in place of the code's off-machine ones. */
    val probeUrls: String = DEFAULT_PROBE_URLS,
) {
    companion object {
        const val DEFAULT_API_BASE_URL = "http://localhost:8787/"
        const val DEFAULT_WEB_BASE_URL = "http://localhost:8787/"
        const val DEFAULT_FORWARDERS = "https://localhost:8788/"
        const val DEFAULT_CORE_PROGRAM = "stubs/core/xray-standin"
        const val DEFAULT_PROBE_URLS = "http://localhost:8787/generate_204"

        /** Reads a setting: the system property `brivofen.<name>`, else `BRIVOFEN_<NAME>`. */
        fun read(name: String): String? =
            System.getProperty("brivofen.$name")?.takeIf { it.isNotBlank() }
                ?: System.getenv("BRIVOFEN_" + name.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase())
                    ?.takeIf { it.isNotBlank() }

        fun fromEnvironment(): StartSettings = StartSettings(
            dataHome = read("dataHome"),
            apiBaseUrl = read("apiBaseUrl") ?: DEFAULT_API_BASE_URL,
            webBaseUrl = read("webBaseUrl") ?: DEFAULT_WEB_BASE_URL,
            directoryMirrors = read("directoryMirrors") ?: DEFAULT_API_BASE_URL,
            forwarders = read("forwarders") ?: DEFAULT_FORWARDERS,
            pathReports = read("pathReports").toBoolean(),
            s3BridgeManifestUrl = read("s3BridgeManifestUrl"),
            coreProgram = read("coreProgram") ?: DEFAULT_CORE_PROGRAM,
            probeUrls = read("probeUrls") ?: DEFAULT_PROBE_URLS,
        )
    }
}
