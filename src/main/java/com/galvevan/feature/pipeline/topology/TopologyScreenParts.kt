/*
 * The small pieces TopologyScreen names: the top-bar buttons (back, tool icon, the route-list
 * action beside the overflow anchor and its mark icon), the button labels and the loading
 * indicator. Each only draws; every action is the caller's callback.
 */
package com.galvevan.feature.pipeline.topology

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 返回按钮。 */
@Composable
internal fun BackIconButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 顶栏工具按钮：图标 + 无障碍描述。 */
@Composable
internal fun ToolIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = description) }
}

/** 顶栏动作组：内容叠放在同一个 Box 内，下拉菜单锚定于此。 */
@Composable
internal fun IconActionBox(content: @Composable () -> Unit) {
    Box { content() }
}

/**
 * 一项顶栏动作：图标按钮（[description] 为无障碍描述，[label] / [tooltipText] 为其文字名）
 * 并排其后的 [anchor]（「更多」按钮）。
 */
@Composable
internal fun IconActionMenuItem(
    icon: ImageVector,
    description: String,
    label: String,
    tooltipText: String,
    onClick: () -> Unit,
    anchor: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = description.ifEmpty { label.ifEmpty { tooltipText } })
        }
        anchor()
    }
}

/** 流向轴标记图标的用途。 */
internal enum class FlowAxisMarkRole { MENU }

@Composable
internal fun FlowAxisMarkIcon(role: FlowAxisMarkRole, contentDescription: String, tint: Color) {
    val icon = when (role) {
        FlowAxisMarkRole.MENU -> Icons.Filled.MoreVert
    }
    Icon(icon, contentDescription = contentDescription, tint = tint)
}

/** 未开放的功能（设备管路）：菜单项只收起菜单，不进入任何页面。 */
internal fun unopenedFeature() = Unit

@Composable
internal fun loadingIndicator() {
    CircularProgressIndicator()
}

@Composable
internal fun fullOverviewLabel() {
    Text("全景")
}

@Composable
internal fun importLabel() {
    Text("导入内置全量数据")
}

@Composable
internal fun selectionFocusLabel() {
    Text("纠偏")
}

@Composable
internal fun selectionClearLabel() {
    Text("同沟配置")
}

@Composable
internal fun roomActionLabel() {
    Text("编辑")
}

@Composable
internal fun unownedActionLabel() {
    Text("同沟配置")
}

@Composable
internal fun allLabel() {
    Text("全选")
}

@Composable
internal fun noneLabel() {
    Text("全不选")
}
