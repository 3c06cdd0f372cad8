/*
 * File helpers: comparators sort newest first with a name tie-break, and byte counts print as B,
 * KB or MB.
 */
package com.galvevan.feature.inspection

import java.io.File
import java.util.Locale

fun ByLastModifiedDescending(): Comparator<File> = compareByDescending<File> { it.lastModified() }

fun ThenByNameDescending(base: Comparator<File>): Comparator<File> =
    Comparator { left, right ->
        val diff = base.compare(left, right)
        // Arguments are swapped, so at equal timestamps b.json sorts before a.json.
        if (diff != 0) diff else compareValues(right.name, left.name)
    }

fun formatBytes(sizeBytes: Long): String =
    when {
        // Locale.US keeps a dot as the decimal point, so 1572864 bytes prints as 1.5 MB.
        sizeBytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", sizeBytes / (1024.0 * 1024.0))
        sizeBytes >= 1024 -> String.format(Locale.US, "%.1f KB", sizeBytes / 1024.0)
        else -> "$sizeBytes B"
    }
