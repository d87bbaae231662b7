/*
 * Turns each version string into a list of integers and compares the two lists part by part.
 */
package com.jason.aismartcount.utils

/**
 * Whether to prompt for an update: the server says one is needed and its latest version is newer
 * than the running one. Versions compare by their dot-separated numbers, so "1.10.0" is newer
 * than "1.9.2" and "1.2" equals "1.2.0"; a leading "v" and anything after a part's digits
 * ("2.0.1-beta") are ignored.
 */
fun shouldPromptAppUpdate(currentVersion: String, latestVersion: String, needUpdate: Boolean): Boolean =
    needUpdate && compareVersions(latestVersion, currentVersion) > 0

private fun compareVersions(a: String, b: String): Int {
    val x = versionParts(a)
    val y = versionParts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        // A missing part counts as 0, and the first unequal part decides the result. For example,
        // "1.10" against "1.9.5" compares 10 with 9 at index 1 and returns a positive value before
        // index 2 is reached.
        val diff = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}

/**
 * A part without leading digits, such as "rc1" or the empty part in "1..2", becomes 0. toIntOrNull
 * also gives null, and so 0, for a digit run too large for an Int.
 */
private fun versionParts(version: String): List<Int> =
    version.trim().trimStart('v', 'V').split('.').map { part ->
        part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
    }
