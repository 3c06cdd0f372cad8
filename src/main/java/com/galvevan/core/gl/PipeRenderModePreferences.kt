/*
 * Stores the chosen pipe render mode as its wire string in private shared preferences; load passes
 * the string through fromWire, so a missing value yields the default.
 */
package com.galvevan.core.gl

import android.content.Context

object PipeRenderModePreferences {

    const val PREFS_NAME = "preview_display"
    const val KEY = "preview_pipe_render_mode"

    fun load(context: Context): PipeRenderMode {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return PipeRenderMode.fromWire(prefs.getString(KEY, null))
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun save(context: Context, mode: PipeRenderMode) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, mode.wireValue)
            .apply()
    }
}
