/*
 * Formats a byte count in 1024-based units with one decimal in the US locale. The JVM facade class
 * is named SelfCheckProbesKt.
 */
@file:JvmName("SelfCheckProbesKt")

package com.galvevan.app.ui

import java.util.Locale

/** Human readable file size (bytes → KB/MB/GB). */
fun formatBytes(sizeBytes: Long): String = when {
    sizeBytes >= 1_073_741_824L -> "%.1f GB".format(Locale.US, sizeBytes / 1_073_741_824.0)
    // For example, 1,572,864 bytes lands here and prints as 1.5 MB.
    sizeBytes >= 1_048_576L -> "%.1f MB".format(Locale.US, sizeBytes / 1_048_576.0)
    sizeBytes >= 1_024L -> "%.1f KB".format(Locale.US, sizeBytes / 1_024.0)
    else -> "$sizeBytes B"
}
