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
    val InfoRailWidth: Dp = 400.dp
    val InfoRailPadding: Dp = 16.dp

    val NoticeWidth: Dp = 336.dp
    val NoticeCorner: Dp = 10.dp

    val RailBackground: Color = Color(0xFFF1F3F6)
    val RailDivider: Color = Color(0xFFE3E6EB)
    val RailCardCorner: Dp = 16.dp
    val RailCardElevation: Dp = 2.dp

    val InfoNoticeBackground: Color = Color(0xFFEAF2FF)
    val InfoNoticeText: Color = Color(0xFF1E4E8C)
    val RailHintText: Color = Color(0xFF8A94A6)
    val RailHintTopGap: Dp = 24.dp

    // 信息轨道操作区按钮基准宽度
    val PrimaryActionWidth: Dp = 96.dp
    /**
     * Secondary actions are 16 dp narrower than primary ones and equal ActionMinWidth.
     */
    val SecondaryActionWidth: Dp = 80.dp
    val InfoRailActionInset: Dp = 4.dp

    // 各档通用
    val CardPadding: Dp = 16.dp
    val MediumInset: Dp = 24.dp
    val CompactInset: Dp = 12.dp
    val ActionHeight: Dp = 48.dp
    val ActionMinWidth: Dp = 80.dp
    val ActionPadding: Dp = 8.dp
    val ActionButtonGap: Dp = 8.dp
    val ActionGap: Dp = 12.dp
    val ActionCorner: Dp = 12.dp
    /**
     * This is a plain Int rather than a text unit, so callers must convert it before using it as a
     * font size.
     */
    const val RailHintFontSize: Int = 12
}
