@file:JvmName("TileFetcherKt")

package com.galvevan.core.map

/** 默认瓦片取数超时（毫秒）。 */
internal const val BASEMAP_DEFAULT_TIMEOUT_MS = 12_000
