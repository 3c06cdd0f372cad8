/*
 * Enumerates check outcomes, each carrying a short Chinese display label.
 */
package com.galvevan.app.ui

enum class CheckStatus(
    val label: String,
) {
    PASS("通过"),
    WARN("警告"),
    FAIL("失败"),
    UNKNOWN("未知"),
}
