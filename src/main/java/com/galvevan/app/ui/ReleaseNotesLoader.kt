/*
 * Opens the bundled asset, reads it whole and passes the text to ReleaseNotesJson.parse. The use
 * call closes the reader on both paths, and runCatching turns any exception into the empty
 * fallback.
 */
package com.galvevan.app.ui

import android.content.res.AssetManager

/**
 * 从 assets 目录读取并解析更新日志（`release_notes.json`）。
 *
 * 文件缺失、读取或解析失败时回退 [ReleaseNotes.EMPTY]，不抛异常。
 */
object ReleaseNotesLoader {
    /** assets 中更新日志的文件名。 */
    const val ASSET_NAME = "release_notes.json"

    fun load(assets: AssetManager): ReleaseNotes = runCatching {
        assets.open(ASSET_NAME).bufferedReader().use { ReleaseNotesJson.parse(it.readText()) }
    }.getOrDefault(ReleaseNotes.EMPTY)
}
