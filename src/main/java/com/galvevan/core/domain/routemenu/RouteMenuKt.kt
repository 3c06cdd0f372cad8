/*
 * Filters a route menu by a case-insensitive substring of line or section labels and subtitles,
 * keeping the area label and note.
 */
@file:JvmName("RouteMenuKt")

package com.galvevan.core.domain.routemenu

fun RouteMenu.filter(query: String): RouteMenu {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return this
    val filteredLines = lines.mapNotNull { line ->
        val labelMatch = line.label.lowercase().contains(q) ||
            (line.subtitle?.lowercase()?.contains(q) == true)
        val sections = line.sections.filter { sec ->
            sec.label.lowercase().contains(q) ||
                (sec.subtitle?.lowercase()?.contains(q) == true)
        }
        // A line that matches keeps all its sections; otherwise it keeps only the matching
        // sections, or is dropped if none match.
        if (labelMatch) line else if (sections.isEmpty()) null else line.copy(sections = sections)
    }
    return copy(lines = filteredLines)
}
