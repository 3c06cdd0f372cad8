/*
 * Fixed sizes and colors for the preview info rail, its notice, its cards and its action buttons,
 * plus insets and action sizes that every layout tier shares.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 预览页信息轨道几何与配色令牌。
 */
object PreviewLayoutSpec {
    // 信息轨道：常驻宽侧栏
    val infoRailWidth: Dp = 400.dp
    val infoRailPadding: Dp = 16.dp

    val noticeWidth: Dp = 336.dp
    val noticeCorner: Dp = 10.dp

    val railBackground: Color = Color(0xFFF1F3F6)
    val railDivider: Color = Color(0xFFE3E6EB)
    val railCardCorner: Dp = 16.dp
    val railCardElevation: Dp = 2.dp

    val infoNoticeBackground: Color = Color(0xFFEAF2FF)
    val infoNoticeText: Color = Color(0xFF1E4E8C)
    val railHintText: Color = Color(0xFF8A94A6)
    val railHintTopGap: Dp = 24.dp

    // 信息轨道操作区按钮基准宽度
    val primaryActionWidth: Dp = 96.dp
    /**
     * Secondary actions are 16 dp narrower than primary ones and equal actionMinWidth.
     */
    val secondaryActionWidth: Dp = 80.dp
    val infoRailActionInset: Dp = 4.dp

    // 各档通用
    val cardPadding: Dp = 16.dp
    val mediumInset: Dp = 24.dp
    val compactInset: Dp = 12.dp
    val actionHeight: Dp = 48.dp
    val actionMinWidth: Dp = 80.dp
    val actionPadding: Dp = 8.dp
    val actionButtonGap: Dp = 8.dp
    val actionGap: Dp = 12.dp
    val actionCorner: Dp = 12.dp
    /**
     * This is a plain Int rather than a text unit, so callers must convert it before using it as a
     * font size.
     */
    const val railHintFontSize: Int = 12
}
