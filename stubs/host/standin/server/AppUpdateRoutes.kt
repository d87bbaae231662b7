// Stand-in server (see StandInServer): the app-update check. The latest release of each platform
// (version, mandatory flag, download address, release notes) is state that a test publishes; the
// answer compares it with the version the app sends.
package standin.server

import java.util.concurrent.ConcurrentHashMap

class AppRelease(val version: String, val mandatory: Boolean, val downloadUrl: String, val notes: String)

class AppUpdateState {
    /** The latest release by platform; with none published the app counts as current. */
    val releases = ConcurrentHashMap<String, AppRelease>()
}

private val StandInServer.appUpdate: AppUpdateState get() = stateOf { AppUpdateState() }

/** Test hook: [version] becomes the latest release for [platform]. */
fun StandInServer.publishRelease(
    version: String,
    mandatory: Boolean,
    downloadUrl: String,
    notes: String = "",
    platform: String = "android"
) {
    appUpdate.releases[platform] = AppRelease(version, mandatory, downloadUrl, notes)
    log("release $platform $version")
}

/** Compares dot-separated version numbers: "1.10" > "1.9", "1.2" == "1.2.0". */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}

internal fun StandInServer.appUpdateRoutes() {
    route("GET", "/api/v1/config/app-update") { call ->
        val platform = call.query("platform")
        val current = call.query("current_version") ?: call.header("X-App-Version")
        if (platform.isNullOrBlank() || current.isNullOrBlank()) {
            return@route refuse(400, "缺少 platform 或 current_version")
        }
        val release = appUpdate.releases[platform]
        val newer = release != null && compareVersions(release.version, current) > 0
        envelope(mapOf(
            "latest_version" to (release?.version ?: current),
            "need_update" to newer,
            "mandatory" to (newer && release?.mandatory == true),
            "message" to (release?.notes ?: ""),
            "download_url" to (release?.downloadUrl ?: "")
        ))
    }
}
