package com.galvevan.app.ui

import android.content.Context

/**
 * Reads the bundled pipeline JSON from the app assets as UTF-8 text.
 */
internal suspend fun readPipelineJson(appContext: Context): String =
    appContext.assets.open("exchange/pipeline-3d-fixed.json").bufferedReader().use { it.readText() }
