/*
 * Persists the preview render settings as separate SharedPreferences keys. load starts from a
 * default PreviewRenderConfig and replaces each field with its stored value, correcting invalid
 * values along the way. save writes every field back in a single edit. The pipe render mode is
 * kept in the same file under its own key and converted through the mode's wire value.
 */
package com.galvevan.feature.pipeline.preview

import android.content.Context
import android.content.SharedPreferences
import com.galvevan.core.gl.GroundSurfaceMode
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig

/** 基于 SharedPreferences("preview_display") 的实现。 */
class SharedPreferencesPreviewDisplayPreferences(context: Context) : PreviewDisplayPreferences {
    /**
     * Holding only the application context keeps the instance from retaining an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(): PreviewRenderConfig {
        val d = PreviewRenderConfig()
        return d.copy(
            groundVisible = prefs.getBoolean(KEY_GROUND_VISIBLE, d.groundVisible),
            groundBasemapVisible = prefs.getBoolean(KEY_GROUND_BASEMAP_VISIBLE, d.groundBasemapVisible),
            groundSurface = prefs.getString(KEY_GROUND_SURFACE, null)
                ?.let { v -> GroundSurfaceMode.entries.firstOrNull { it.name == v } }
                ?: d.groundSurface,
            projectionVisible = prefs.getBoolean(KEY_PROJECTION_VISIBLE, d.projectionVisible),
            depthBandsVisible = prefs.getBoolean(KEY_DEPTH_BANDS_VISIBLE, d.depthBandsVisible),
            opacity = prefs.getFloat(KEY_OPACITY, d.opacity).takeIf { it.isFinite() }?.coerceIn(0.3f, 1f)
                ?: d.opacity,
            verticalScale = prefs.getFloat(KEY_VERTICAL_SCALE, d.verticalScale.toFloat()).toDouble().let {
                // Zero, negative or non-finite scales revert to the default. The value round-trips
                // through Float, so 1.1 reloads as about 1.10000002.
                it.takeIf { v -> v.isFinite() && v > 0.0 }
            } ?: d.verticalScale,
        )
    }

    override fun save(config: PreviewRenderConfig) {
        // All fields go into one editor. apply() updates memory at once and writes to disk
        // asynchronously.
        prefs.edit()
            .putBoolean(KEY_GROUND_VISIBLE, config.groundVisible)
            .putBoolean(KEY_GROUND_BASEMAP_VISIBLE, config.groundBasemapVisible)
            .putString(KEY_GROUND_SURFACE, config.groundSurface.name)
            .putBoolean(KEY_PROJECTION_VISIBLE, config.projectionVisible)
            .putBoolean(KEY_DEPTH_BANDS_VISIBLE, config.depthBandsVisible)
            .putFloat(KEY_OPACITY, config.opacity)
            .putFloat(KEY_VERTICAL_SCALE, config.verticalScale.toFloat())
            .apply()
    }

    override fun loadPipeRenderMode(): PipeRenderMode =
        PipeRenderMode.fromWire(prefs.getString(KEY_PIPE_RENDER_MODE, null))

    override fun savePipeRenderMode(mode: PipeRenderMode) {
        prefs.edit().putString(KEY_PIPE_RENDER_MODE, mode.wireValue).apply()
    }

    companion object {
        const val PREFS_NAME = "preview_display"
        private const val KEY_GROUND_VISIBLE = "ground_visible"
        private const val KEY_GROUND_BASEMAP_VISIBLE = "ground_basemap_visible"
        private const val KEY_GROUND_SURFACE = "ground_surface"
        private const val KEY_PROJECTION_VISIBLE = "projection_visible"
        private const val KEY_DEPTH_BANDS_VISIBLE = "depth_bands_visible"
        private const val KEY_OPACITY = "opacity"
        private const val KEY_VERTICAL_SCALE = "vertical_scale"
        const val KEY_PIPE_RENDER_MODE = "preview_pipe_render_mode"
    }
}
