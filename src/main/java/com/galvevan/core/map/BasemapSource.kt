/*
 * The basemap choices; NONE makes BasemapFrameState.hasTiles false whatever payloads are loaded.
 */
package com.galvevan.core.map

enum class BasemapSource { NONE, S2_IMAGERY, OSM_VECTOR, S2_OSM_HYBRID }
