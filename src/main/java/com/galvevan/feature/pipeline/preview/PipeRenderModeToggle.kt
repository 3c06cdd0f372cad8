/*
 * Draws a two-option segmented control that switches between the RIBBON and WIRE pipe render
 * modes. The toggle paints a rounded 36dp track behind a fixed-size row, and each segment paints
 * its own primary-coloured pill on top of that track when it is selected. The toggle holds no
 * state of its own: the highlight follows only the `mode` passed in, and a tap just reports the
 * chosen mode through `onSelect`. The caller must feed the new mode back for the selection to
 * move.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvevan.core.gl.PipeRenderMode

/**
 * Renders the track, tags and group semantics, and delegates each option to PipeRenderModeSegment
 * with `selected` computed by comparing against `mode`.
 */
@Composable
fun PipeRenderModeToggle(
    mode: PipeRenderMode,
    onSelect: (PipeRenderMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colours are read here in composable scope because drawBehind lambdas are not
    // composable and cannot read MaterialTheme themselves.
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val outline = MaterialTheme.colorScheme.outline
    // Same 10dp radius as the drawn track and pill, so clipped segment corners match the painted
    // shapes.
    val shape = RoundedCornerShape(10.dp)

    // The fixed 132dp width is split by the two weight(1f) segments, giving each segment 66dp.
    Row(
        modifier = modifier
            .width(132.dp)
            .height(48.dp)
            .drawBehind {
                // The track is vertically centred in the 48dp row: topY = (48 - 36) / 2 = 6dp,
                // which leaves a larger touch area than the visible track.
                val trackHeight = 36.dp.toPx()
                val topY = (size.height - trackHeight) / 2f
                val radius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                // 轨道整体背景（surfaceVariant）
                drawRoundRect(
                    color = surfaceVariant,
                    topLeft = Offset(0f, topY),
                    size = Size(size.width, trackHeight),
                    cornerRadius = radius,
                )
                // 轨道描边，让整个分段控件有清晰边界
                drawRoundRect(
                    color = outline,
                    topLeft = Offset(0f, topY),
                    size = Size(size.width, trackHeight),
                    cornerRadius = radius,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            .selectableGroup()
            .testTag("pipe_render_mode_toggle")
            .semantics(mergeDescendants = false) {
                // mergeDescendants is false, so each segment keeps its own radio-button semantics
                // inside this labelled group.
                contentDescription = "管线渲染"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping an already selected segment still calls onSelect with the same mode.
        PipeRenderModeSegment(
            label = "粗线",
            selected = mode == PipeRenderMode.RIBBON,
            primary = primary,
            onPrimary = onPrimary,
            onSurface = onSurface,
            shape = shape,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            testTag = "pipe_render_mode_ribbon",
            onClick = { onSelect(PipeRenderMode.RIBBON) },
        )

        PipeRenderModeSegment(
            label = "线框",
            selected = mode == PipeRenderMode.WIRE,
            primary = primary,
            onPrimary = onPrimary,
            onSurface = onSurface,
            shape = shape,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            testTag = "pipe_render_mode_wire",
            onClick = { onSelect(PipeRenderMode.WIRE) },
        )
    }
}

/**
 * A single option whose highlight and text styling depend entirely on `selected`.
 */
@Composable
private fun PipeRenderModeSegment(
    label: String,
    selected: Boolean,
    primary: androidx.compose.ui.graphics.Color,
    onPrimary: androidx.compose.ui.graphics.Color,
    onSurface: androidx.compose.ui.graphics.Color,
    shape: RoundedCornerShape,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip is applied before selectable, so the press indication is bounded by the rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .drawBehind {
                // The pill repeats the track's 36dp height and centring. Because the segment fills
                // the row's full 48dp height, the pill lands exactly over the track band.
                if (selected) {
                    val trackHeight = 36.dp.toPx()
                    val topY = (size.height - trackHeight) / 2f
                    drawRoundRect(
                        color = primary,
                        topLeft = Offset(0f, topY),
                        size = Size(size.width, trackHeight),
                        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                    )
                }
            }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // Selected labels use onPrimary so the text stays readable on the primary pill, and
        // maxLines = 1 keeps the label to a single line within the 66dp segment.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = if (selected) onPrimary else onSurface,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
