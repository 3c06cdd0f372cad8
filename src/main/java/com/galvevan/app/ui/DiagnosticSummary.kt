/*
 * Turns a SelfCheckReport into copyable plain text: a header with the version, the local time and
 * an overall line with per-status counts, then one block per item in list order, then the closing
 * marker. The time is formatted in the device's default time zone, so the same report can give
 * different text in another zone.
 */
package com.galvevan.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把 [SelfCheckReport] 渲染成一段**可复制粘贴**的纯文本诊断摘要（纯函数，无 Android 依赖）。
 *
 * 输出包含应用版本、生成时间、总体结论与各项的详情/建议，无表格/无颜色字符。
 */
object DiagnosticSummary {

    private const val SEPARATOR = "=== 管线 AR 自检诊断摘要 ==="
    private const val END = "=== 摘要结束 ==="

    /** 渲染诊断摘要全文（含头、各项、尾）。 */
    fun render(report: SelfCheckReport): String = buildString {
        appendLine(SEPARATOR)
        appendLine("应用版本：${report.appVersion}")
        appendLine("生成时间：${formatTime(report.generatedAtMs)}")
        appendLine(
            "总体：${report.overall.label}（共 ${report.items.size} 项：" +
                "通过 ${report.count(CheckStatus.PASS)} / 警告 ${report.count(CheckStatus.WARN)} / " +
                "失败 ${report.count(CheckStatus.FAIL)} / 未知 ${report.count(CheckStatus.UNKNOWN)}）",
        )
        appendLine()
        report.items.forEach { item ->
            appendLine("[${item.status.label}] ${item.name}")
            appendLine("  详情：${item.detail}")
            // A null, empty or whitespace-only action adds no 建议 line, so that item shows only its
            // name and detail.
            item.action?.takeIf { it.isNotBlank() }?.let { appendLine("  建议：$it") }
            appendLine()
        }
        // append rather than appendLine, so the text ends at the end marker with no trailing
        // newline.
        append(END)
    }

    /** yyyy-MM-dd HH:mm:ss，本地时区（ROOT locale → 数字稳定）。 */
    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(epochMs))
}
