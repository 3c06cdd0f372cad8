/*
 * Suspend function that returns the bundled fixed 3D pipeline exchange JSON as text.
 */
package com.galvevan.app.ui

import android.content.Context

internal class Pipeline3dFixedJsonLoader(
    private val appContext: Context,
) : suspend () -> String {
    override suspend fun invoke(): String =
        appContext.assets.open("exchange/pipeline-3d-fixed.json").use { it.bufferedReader().readText() }
}
