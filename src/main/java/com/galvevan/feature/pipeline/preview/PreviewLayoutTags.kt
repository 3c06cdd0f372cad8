/*
 * Values must stay unique and unchanged, because test tag lookups match the exact string, while
 * renaming a constant alone leaves lookups working.
 */
package com.galvevan.feature.pipeline.preview

/**
 * 预览页布局相关的 testTag 常量（stable test/automation anchors）。
 */
object PreviewLayoutTags {
    const val TERRAIN_BADGE = "preview_terrain_badge"
    const val BOOST_NOTICE = "preview_boost_notice"
    const val HIERARCHY_BUTTON = "preview_hierarchy_button"
    const val INFO_CARD = "preview_info_card"
    const val ACTION_ROW = "preview_info_action_row"
    const val BOTTOM_CARD = "preview_bottom_card"
    const val INFO_RAIL = "preview_info_rail"
}
