/*
 * Test tag string for the preview top bar's layer toggle.
 */
package com.galvevan.feature.pipeline.preview

object PreviewTopBarTags {
    const val LAYER = "preview_layer_toggle"
}
