/*
 * Loads the elevation asset into one string, and callers get null rather than an exception when it
 * cannot be read.
 */
package com.galvevan.app.ui

import android.content.Context

/**
 * Reads the bundled elevation JSON from the app assets as UTF-8 text, or returns null if it can't be read.
 */
internal suspend fun readElevationJson(appContext: Context): String? = runCatching {
    appContext.assets.open("exchange/elevation.json").bufferedReader().use { it.readText() }
}.getOrNull()
