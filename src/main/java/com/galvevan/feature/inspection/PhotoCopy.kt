/*
 * Copies a photo stream into a file and reports success.
 */
package com.galvevan.feature.inspection

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** 把 openStream 提供的字节流复制到 file；返回 true 表示复制成功且文件非空，出错时返回 false。 */
internal fun copyPhoto(openStream: () -> InputStream?, file: File): Boolean =
    try {
        // A null stream means nothing to copy, so the result is false.
        val input = openStream() ?: return false
        // use closes both the input and the output stream, even when the copy throws.
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
        // An empty result counts as a failure.
        file.length() > 0
    } catch (e: Throwable) {
        false
    }
