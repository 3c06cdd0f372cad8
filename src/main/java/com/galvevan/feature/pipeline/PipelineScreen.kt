/*
 * Renders the pipeline screen from the view model's UI state, showing one body at a time: a
 * loading spinner, an empty-data prompt with an import button, a split view of segments and nodes,
 * or a scrollable list. PipelineScreen keeps only the split-view toggle as its own state.
 * Everything else comes one way from viewModel.state, and user actions go back through onImport
 * and onRefresh. The optional guideTarget maps a string key to a Modifier so a guide can attach to
 * chosen controls.
 */
package com.galvevan.feature.pipeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.ui.theme.AppShapes

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PipelineScreen(
    viewModel: PipelineViewModel,
    onBack: () -> Unit,
    onOpenTopology: () -> Unit = {},
    guideTarget: ((String) -> Modifier)? = null,
    onOpenResultStub: (String) -> Unit = {},
) {
    // Collection follows the lifecycle, so updates pause while the screen is not at least started,
    // and each new state recomposes the body.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The toggle lives only in composition, so it resets to the list when the screen leaves
    // composition. The top-bar actions flip it through onSplitViewChange.
    var splitView by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { PipelineBackNavigation(onBack) },
                actions = {
                    PipelineTopActions(
                        onOpenTopology = onOpenTopology,
                        guideTarget = guideTarget,
                        splitView = splitView,
                        onSplitViewChange = { splitView = it }
                    )
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 操作反馈
            state.lastMessage?.let {
                // The message sits above whichever body is chosen below, even the spinner, and
                // vanishes when lastMessage is null.
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            when {
                // Branch order matters: loading overrides everything, and the split toggle has no
                // visible effect until areaName is non-null.
                state.loading -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) { CircularProgressIndicator() }
                }
                // A null areaName alone means no data, whatever segments or nodes hold.
                state.areaName == null -> {
                    EmptyState(
                        onImport = viewModel::onImport,
                        pipelineModifier = guideTarget
                    )
                }
                splitView -> {
                    PipelineSplitView(
                        segments = state.segments,
                        nodes = state.nodes
                    )
                }
                else -> {
                    // Retry is wired to onRefresh and handed to the header at the top of the list.
                    PipelineList(
                        state = state,
                        onRetry = viewModel::onRefresh,
                        pipelineModifier = guideTarget,
                        onOpenSegment = onOpenResultStub,
                    )
                }
            }
        }
    }
}

/**
 * With no guide, the empty Modifier fallback makes then a no-op, so the import button keeps its
 * default modifier. With a guide, the button is tagged under the key "pl_import".
 */
@Composable
private fun EmptyState(
    onImport: () -> Unit,
    pipelineModifier: ((String) -> Modifier)? = null
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("尚无管线数据", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "可导入内置的 pipeline-exchange-v1 演示数据（A 区综合管廊：4 个管点、3 段管线）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onImport,
            modifier = Modifier.then(pipelineModifier?.invoke("pl_import") ?: Modifier),
            shape = AppShapes.control
        ) { Text("导入演示数据") }
    }
}

@Composable
private fun PipelineList(
    state: PipelineViewModel.UiState,
    onRetry: () -> Unit,
    pipelineModifier: ((String) -> Modifier)? = null,
    onOpenSegment: (String) -> Unit = {},
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header is the first lazy item, so it scrolls away with the content rather than
        // staying pinned.
        item {
            PipelineHeader(
                state = state,
                onRetry = onRetry,
                pipelineModifier = pipelineModifier
            )
        }
        item { Text("管线", style = MaterialTheme.typography.titleSmall) }
        // Segment ids and node ids share one LazyColumn key space. They must be unique across both
        // lists together, because Compose throws on duplicate keys.
        items(state.segments, key = { it.id }) { seg -> SegmentItem(seg, onClick = { onOpenSegment(seg.name) }) }
        item { Text("管点", style = MaterialTheme.typography.titleSmall) }
        items(state.nodes, key = { it.id }) { n -> NodeItem(n) }
    }
}

@Composable
private fun PipelineBackNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

/** 顶栏：拓扑入口与 列表 / 2D|3D 分屏 切换。 */
@Composable
private fun PipelineTopActions(
    onOpenTopology: () -> Unit,
    guideTarget: ((String) -> Modifier)?,
    splitView: Boolean,
    onSplitViewChange: (Boolean) -> Unit,
) {
    TextButton(onClick = onOpenTopology, modifier = Modifier.then(guideTarget?.invoke("pl_topology") ?: Modifier)) { Text("拓扑") }
    TextButton(
        onClick = { onSplitViewChange(!splitView) },
        modifier = Modifier.then(guideTarget?.invoke("pl_split") ?: Modifier),
    ) { Text(if (splitView) "列表" else "2D|3D") }
}

@Composable
private fun PipelineHeader(
    state: PipelineViewModel.UiState,
    onRetry: () -> Unit,
    pipelineModifier: ((String) -> Modifier)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().then(pipelineModifier?.invoke("pl_header") ?: Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(state.areaName.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text("${state.segments.size} 段管线 · ${state.nodes.size} 个管点", style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(onClick = onRetry, shape = AppShapes.control) { Text("刷新") }
    }
}

@Composable
private fun SegmentItem(segment: PipelineSegment, onClick: () -> Unit = {}) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(segment.name, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(
                    segment.medium.name,
                    segment.diameterMm?.let { "DN$it" },
                    segment.burialDepthMm?.let { "埋深 ${it / 1000.0} m" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun NodeItem(node: PipelineNode) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(node.name, style = MaterialTheme.typography.titleSmall)
            Text("${node.kind.name} · (${node.planXmm / 1000.0}, ${node.planYmm / 1000.0}) m", style = MaterialTheme.typography.bodySmall)
        }
    }
}
