/*
 * Draws the body of one endpoint card: its name, coordinate text, a read-only fix-tier chip,
 * sampling progress, the latest sample's gate result, and then the sampling, placement,
 * manual-entry and nudge controls. The composable keeps no state of its own. The caller owns the
 * confirm flag, the manual-expand flag and the X/Y text as MutableState, and the screen UiState
 * arrives as a State that is read on each recomposition. Every user action goes to
 * ModelingViewModel: startSampling or cancelSampling, placeSample, applyManual and nudgeEndpoint.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ModelingNudge
import com.galvevan.core.ui.theme.AppShapes

/**
 * Declared on ColumnScope so it can sit inside the caller's Column. The caller should keep the
 * four MutableState parameters stable across recompositions, because writes here go straight into
 * them.
 */
@Composable
internal fun ColumnScope.EndpointCardContent(
    endpointName: String,
    point: PlanPoint,
    tier: FixTier,
    sampling: Boolean,
    sample: EndpointSample?,
    endpoint: Endpoint,
    viewModel: ModelingViewModel,
    stateDelegate: State<ModelingViewModel.UiState>,
    running: Boolean,
    showConfirmDelegate: MutableState<Boolean>,
    manualExpandedDelegate: MutableState<Boolean>,
    manualXDelegate: MutableState<String>,
    manualYDelegate: MutableState<String>,
) {
    // These locals only alias the parameters. Writing to state1 through state4 therefore updates
    // the caller's own state objects rather than copies.
    val s = endpointName
    val model = viewModel
    val state = stateDelegate
    val state1 = showConfirmDelegate
    val state2 = manualExpandedDelegate
    val state3 = manualXDelegate
    val state4 = manualYDelegate
    val tierValue = tier
    val sampleValue = sample
    val endpointValue = endpoint
    val running1 = running
    val pointValue = point
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                s,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                ModelingNudge.coordinateText(pointValue),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // The chip is tinted with the tier colour at 16% alpha, and a solid dot of the same
            // colour sits inside it. Its content description marks it as read-only, since the chip
            // has no click handler.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(tierValue.colorArgb).copy(alpha = 0.16f))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .semantics { contentDescription = "$s RTK 质量：${tierValue.label}（只读）" },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(Color(tierValue.colorArgb), CircleShape),
                )
                Spacer(Modifier.width(6.dp))
                Text(tierValue.label, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(8.dp))
            // The sampling flag and the sample are separate inputs, so the progress bar and the
            // previous sample's result line can both show at once.
            if (sampling) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
                Text("采样中（静止 0.4s 取稳）…", style = MaterialTheme.typography.bodySmall)
            }
            if (sampleValue != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "采样 ${sampleValue.tier.label}：X ${sampleValue.point.xMm} · Y ${sampleValue.point.yMm}（${sampleValue.gate.message}）",
                    color = if (sampleValue.gate.canPlace) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            // This is true only when the screen's active sampling target is this endpoint and the
            // action is RESET. For example, while another endpoint samples, state.value.sampling
            // is non-null and not equal to this endpoint, so this card shows "开始采样" and stays
            // disabled.
            val isSamplingCard = state.value.sampling == endpointValue &&
                state.value.samplingAction == SamplingAction.RESET
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        if (isSamplingCard) model.cancelSampling() else model.startSampling(endpointValue)
                    },
                    modifier = Modifier.semantics {
                        contentDescription = if (isSamplingCard) "$s 取消采样" else "$s 采样"
                    },
                    enabled = isSamplingCard || (running1 && state.value.sampling == null),
                    shape = AppShapes.control,
                ) {
                    Text(if (isSamplingCard) "取消采样" else "开始采样")
                }
                // The enabled flag already requires gate.canPlace. The click handler still
                // rechecks for a null sample and a BLOCK decision before acting, and it reads the
                // sample captured at composition.
                Button(
                    onClick = {
                        val decision = sampleValue?.gate?.decision
                        if (decision != ModelingLogic.GateDecision.BLOCK && sampleValue != null) {
                            // A sample that needs confirmation opens the dialog instead of being placed
                            if (decision == ModelingLogic.GateDecision.CONFIRM) {
                                state1.value = true
                            } else {
                                // placeSample takes no endpoint argument, so the placement target
                                // must come from the view model's own state.
                                model.placeSample()
                            }
                        }
                    },
                    modifier = Modifier.semantics { contentDescription = "$s 落点" },
                    enabled = sampleValue?.gate?.canPlace == true,
                    shape = AppShapes.control,
                ) { Text("落点") }
            }

            Spacer(Modifier.height(4.dp))
            // Flips the caller-owned expand flag. The typed X and Y text lives in separate states,
            // so collapsing the panel does not clear it.
            TextButton(
                onClick = { state2.value = !state2.value },
                modifier = Modifier.semantics {
                    contentDescription = if (state2.value) "$s 收起手动输入" else "$s 手动输入坐标"
                },
            ) { Text(if (state2.value) "收起" else "手动") }
            if (state2.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fields store raw text with no parsing or validation here. Whatever is
                    // typed, including an empty string, is passed as-is to applyManual.
                    OutlinedTextField(
                        value = state3.value,
                        onValueChange = { state3.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "$s 东坐标（毫米）" },
                        label = { Text("X") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = state4.value,
                        onValueChange = { state4.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "$s 北坐标（毫米）" },
                        label = { Text("Y") },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Sends this endpoint plus the current raw X and Y strings. Any parsing and range
                // checks belong to applyManual.
                FilledTonalButton(
                    onClick = { model.applyManual(endpointValue, state3.value, state4.value) },
                    modifier = Modifier.semantics { contentDescription = "$s 应用手动坐标" },
                    shape = AppShapes.control,
                ) { Text("应用") }
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            // The pad receives the current point, and each callback forwards an axis and step to
            // nudgeEndpoint for this endpoint.
            NudgePad(
                pointValue,
                { axis, step ->
                    model.nudgeEndpoint(endpointValue, axis, step)
                },
            )
        }
}
