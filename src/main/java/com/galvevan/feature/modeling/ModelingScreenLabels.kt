/*
 * Small label composables of the modeling screen: the top bar's title and back button, the mode and
 * view-mode segment labels, the medium label and the endpoint nudge pad.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.galvevan.core.domain.DisplayNames
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ModelingNudge
import com.galvevan.core.domain.modeling.NudgeAxis

/** 标题：固定标题 + 当前管段与草稿状态。 */
@Composable
internal fun ModelingScreenTitle(state: State<ModelingViewModel.UiState>) {
    Column {
        Text(ModelingViewModel.TITLE, style = MaterialTheme.typography.titleMedium)
        // Reading state.value here subscribes this composable, so it recomposes whenever the UI
        // state changes.
        val s = state.value
        // With a blank segment name the status line is left out entirely, not shown with an empty
        // name.
        if (s.segmentName.isNotBlank()) {
            Text("${s.segmentName} · ${s.statusLabel}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 返回按钮。 */
@Composable
internal fun ModelingScreenNavigation(handleBack: () -> Unit) {
    IconButton(onClick = handleBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/**
 * The when covers both ModelingMode entries, so a new mode fails compilation until it gets a
 * label.
 */
@Composable
internal fun ModelingModeSegmentLabel(mode: ModelingMode) {
    Text(
        when (mode) {
            ModelingMode.BROWSE -> "浏览"
            ModelingMode.EDIT -> "编辑"
        },
    )
}

/**
 * The text comes from the plain function viewModeLabel, so the same label can also be built
 * outside composition.
 */
@Composable
internal fun ModelingViewModeSegmentLabel(mode: ModelingViewMode) {
    Text(viewModeLabel(mode))
}

/**
 * The when is exhaustive over ModelingViewMode, so adding an enum entry fails compilation until it
 * gets a label here.
 */
internal fun viewModeLabel(v: ModelingViewMode): String = when (v) {
    ModelingViewMode.PLAN -> "2D"
    ModelingViewMode.SCENE -> "3D"
    ModelingViewMode.AR -> "AR"
}

/**
 * Delegates to DisplayNames.medium so this screen shows the same medium names as the rest of the
 * app.
 */
internal fun mediumLabel(medium: Medium): String = DisplayNames.medium(medium)

/** 端点微调：每轴按步进正负拨动。 */
@Composable
internal fun NudgePad(point: PlanPoint, onNudge: (NudgeAxis, Long) -> Unit) {
    Column {
        // One row per NudgeAxis entry, in the enum's declaration order.
        NudgeAxis.entries.forEach { axis ->
            Row {
                // Shows the axis short label with the point's current value on that axis, as
                // ModelingNudge.component reads it.
                Text("${axis.shortLabel} ${ModelingNudge.component(point, axis)}", style = MaterialTheme.typography.labelMedium)
                // Each step yields two buttons, the negative one first; a step with deltaMm 10
                // gives one button calling onNudge(axis, -10) and one calling onNudge(axis, 10),
                // and the sign of delta picks the "−" or "+" prefix.
                ModelingNudge.STEPS.forEach { step ->
                    listOf(-step.deltaMm, step.deltaMm).forEach { delta ->
                        TextButton(
                            onClick = { onNudge(axis, delta) },
                            modifier = Modifier.semantics { contentDescription = ModelingNudge.deltaText(axis, delta) },
                        ) { Text(if (delta < 0) "−${step.label}" else "+${step.label}") }
                    }
                }
            }
        }
    }
}
