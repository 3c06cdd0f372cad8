/*
 * Parses changelog JSON into ReleaseNotes with lenient defaults: only text that is not a JSON
 * object throws. Each usable versions element becomes one entry, keeping its array order.
 */
package com.galvevan.app.ui

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 把 `release_notes.json` 文本解析为 [ReleaseNotes]（纯 JSON 解析，无 Android 依赖，便于 JVM 单测）。 */
object ReleaseNotesJson {

    /**
     * 解析日志 JSON。非对象或版本号为空的条目被跳过；非法 JSON 抛出
     * [org.json.JSONException]（由调用方——[ReleaseNotesLoader]——兜底为空）。
     * `latest`/`date`/`title` 缺失视为空串，`bullets`/`apkUrl` 缺失分别退到空列表/null。
     */
    @Throws(JSONException::class)
    fun parse(text: String): ReleaseNotes {
        val root = JSONObject(text)
        val latest = root.optString("latest", "")
        // A missing or non-array versions field becomes an empty array, so the result has no
        // entries.
        val versionsArray = root.optJSONArray("versions") ?: JSONArray()
        val entries = buildList {
            for (i in 0 until versionsArray.length()) {
                val obj = versionsArray.optJSONObject(i) ?: continue
                val version = obj.optString("version", "")
                if (version.isEmpty()) continue
                // apkUrl is null when the key is absent, JSON null or blank; for example "apkUrl":
                // "  " gives null.
                add(
                    ReleaseNoteEntry(
                        version = version,
                        date = obj.optString("date", ""),
                        title = obj.optString("title", ""),
                        bullets = parseBullets(obj.optJSONArray("bullets")),
                        apkUrl = if (obj.isNull("apkUrl")) null
                        else obj.optString("apkUrl", "").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
        return ReleaseNotes(latest = latest, versions = entries)
    }

    private fun parseBullets(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                // optString turns non-string elements such as numbers into text, and blank ones
                // are dropped, so ["a", "", 2] gives [a, 2].
                val s = array.optString(i, "")
                if (s.isNotBlank()) add(s)
            }
        }
    }
}
