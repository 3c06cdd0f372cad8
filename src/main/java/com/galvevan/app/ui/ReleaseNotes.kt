/*
 * Holds the parsed changelog and answers version questions against its latest field. When latest
 * is empty, isLatest is false for every input while isUpToDate is true.
 */
package com.galvevan.app.ui

/**
 * 整份更新日志（纯数据类，无 Android 依赖，便于 JVM 单测）。
 *
 * [latest] 是最新版本号字符串；[versions] 为各版本记录。由 [ReleaseNotesJson] 解析 `release_notes.json` 得到。
 */
data class ReleaseNotes(
    val latest: String,
    val versions: List<ReleaseNoteEntry>,
) {
    /** 给定版本是否是最新版本。 */
    fun isLatest(version: String): Boolean = latest.isNotEmpty() && version == latest

    /** 当前版本相对最新版是否已是最新（最新号为空视为已是最新）。 */
    fun isUpToDate(currentVersion: String): Boolean =
        latest.isEmpty() || compareVersions(currentVersion, latest) >= 0

    /** 某版本的发布日期；该版本不在日志中时退到第一条记录的日期，日志为空时为空串。 */
    fun dateOf(version: String): String =
        versions.firstOrNull { it.version == version }?.date
            ?: versions.firstOrNull()?.date
            ?: ""

    /**
     * The shared fallback returned by the loader; with it, every current version counts as up to
     * date.
     */
    companion object {
        /** 日志文件缺失/解析失败时的空兜底。 */
        val EMPTY: ReleaseNotes = ReleaseNotes(latest = "", versions = emptyList())
    }
}
