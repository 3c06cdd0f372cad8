/*
 * Draws a two-segment, radio-style switch between the RIBBON and WIRE pipe render modes. The outer
 * Row paints one shared track behind both segments, and each Segment paints its own filled pill
 * only while it is selected. The caller owns the selection: the toggle only reads `mode`, and a
 * tap just reports the chosen mode through onSelect, so the highlight moves only after the caller
 * passes the new mode back in. Both draw blocks repeat the 36dp pill height and 10dp radius, and
 * these must stay in step so the selected fill sits exactly over the track.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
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
import androidx.compose.ui.graphics.Color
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
 * Compact two-segment switch that selects the pipe render mode
 * (RIBBON or WIRE).
 *
 * It has a fixed 132x48 footprint and never scales with container width.
 */
@Composable
fun ModelingPipeRenderModeToggle(
    mode: PipeRenderMode,
    onSelect: (PipeRenderMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colors are read here during composition because the drawBehind lambdas run in draw
    // scope, where the composable MaterialTheme accessor cannot be called.
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    val surfaceVariantColor = MaterialTheme.colorScheme.surfaceVariant
    val outlineColor = MaterialTheme.colorScheme.outline
    val segmentShape = RoundedCornerShape(10.dp)

    Row(
        modifier = modifier
            .width(132.dp)
            .height(48.dp)
            .drawBehind {
                // The track is 36dp tall inside the 48dp row, so topY = (48 - 36) / 2 = 6dp
                // (converted to px), which leaves equal space above and below it.
                val pillHeight = 36.dp.toPx()
                val topY = (size.height - pillHeight) / 2f
                val radius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                drawRoundRect(
                    color = surfaceVariantColor,
                    topLeft = Offset(0f, topY),
                    size = Size(size.width, pillHeight),
                    cornerRadius = radius
                )
                // The outline is drawn after the fill so its 1dp stroke stays visible on top of
                // it.
                drawRoundRect(
                    color = outlineColor,
                    topLeft = Offset(0f, topY),
                    size = Size(size.width, pillHeight),
                    cornerRadius = radius,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
            .selectableGroup()
            .testTag("modeling_pipe_render_mode_toggle")
            .semantics { contentDescription = "管线渲染" },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f on both segments, each gets half of the 132dp width, which is 66dp. Each
        // segment's selected flag is an equality test against mode, so a mode other than RIBBON or
        // WIRE would highlight neither segment.
        Segment(
            label = "粗线",
            selected = mode == PipeRenderMode.RIBBON,
            selectedColor = primaryColor,
            onSelectedTextColor = onPrimaryColor,
            unselectedTextColor = onSurfaceColor,
            shape = segmentShape,
            testTag = "modeling_pipe_render_mode_ribbon",
            onClick = { onSelect(PipeRenderMode.RIBBON) },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
        Segment(
            label = "线框",
            selected = mode == PipeRenderMode.WIRE,
            selectedColor = primaryColor,
            onSelectedTextColor = onPrimaryColor,
            unselectedTextColor = onSurfaceColor,
            shape = segmentShape,
            testTag = "modeling_pipe_render_mode_wire",
            onClick = { onSelect(PipeRenderMode.WIRE) },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Role.RadioButton on each segment, inside the parent's selectableGroup, lets accessibility
 * services treat the pair as a single radio group. A tap on the segment that is already selected
 * still calls onClick.
 */
@Composable
private fun Segment(
    label: String,
    selected: Boolean,
    selectedColor: Color,
    onSelectedTextColor: Color,
    unselectedTextColor: Color,
    shape: RoundedCornerShape,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before selectable so the press ripple is bounded by the rounded shape and not
    // by a square cell.
    Box(
        modifier = modifier
            .clip(shape)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .drawBehind {
                // An unselected segment draws nothing and leaves the parent's track showing.
                // fillMaxHeight makes the segment 48dp tall, so this topY equals the parent's, and
                // the fill lands exactly on the track.
                if (selected) {
                    val pillHeight = 36.dp.toPx()
                    val topY = (size.height - pillHeight) / 2f
                    val pillRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                    drawRoundRect(
                        color = selectedColor,
                        topLeft = Offset(0f, topY),
                        size = Size(size.width, pillHeight),
                        cornerRadius = pillRadius
                    )
                }
            }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // Inside a 66dp segment, 12dp of padding on each side leaves 42dp for the label. Because
        // maxLines is 1, a longer label is cut off rather than wrapped.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = if (selected) onSelectedTextColor else unselectedTextColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
