/*
 * Full-screen point search over the topology's point candidates (ledger, topology and inspection
 * points): a query field ranked through PointSearchIndex, arrow keys move the highlight through
 * moveSelection, Enter or a row tap reports the candidate, Escape or the close button dismisses.
 * PointSearchIconButton is the top-bar button that opens such a search.
 */
package com.galvevan.feature.pipeline.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.domain.search.PointSearchIndex
import com.galvevan.core.domain.search.moveSelection

/**
 * Keeps the query and a highlight index; results are recomputed from the index for each query, and
 * selection reports a candidate without closing the panel itself.
 */
@Composable
fun PointSearchPanel(
    candidates: List<PointCandidate>,
    onSelect: (PointCandidate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The index is built once per candidate list, not on every keystroke.
    val index = remember(candidates) { PointSearchIndex.of(candidates) }
    var query by remember { mutableStateOf("") }
    // The highlight index points into results and is reset to 0 on each query change, so it starts
    // on the top hit.
    var selected by remember { mutableStateOf(0) }
    val results = remember(index, query) { index.search(query) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onPreviewKeyEvent sees keys before the text field does, so arrows, Enter and
                // Escape never reach the text.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; selected = 0 },
                    modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown is handled, so each press moves once; returning true
                        // consumes the key.
                        when (event.key) {
                            // moveSelection gets the current index, the result count and a
                            // direction, and its result becomes the new highlight.
                            Key.DirectionDown -> { selected = moveSelection(selected, results.size, +1); true }
                            Key.DirectionUp -> { selected = moveSelection(selected, results.size, -1); true }
                            // getOrNull makes Enter do nothing when there are no results or the
                            // index is out of range.
                            Key.Enter -> { results.getOrNull(selected)?.let(onSelect); true }
                            Key.Escape -> { onDismiss(); true }
                            else -> false
                        }
                    },
                    singleLine = true,
                    label = { Text("定位点位") },
                    placeholder = { Text("名称 / 编号") },
                )
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
            // Shows the total candidate count against the current hit count.
            Text(
                "候选 ${index.size} · 命中 ${results.size}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Rows are keyed by candidate id, which must be unique within results. A name "N1"
                // with code "J-07" reads "displayName · N1（J-07）", and a tap selects that row
                // whatever is highlighted.
                itemsIndexed(results, key = { _, point -> point.id }) { i, point ->
                    Text(
                        "${point.type.displayName} · ${point.name}" + (point.code?.let { "（$it）" } ?: ""),
                        fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(point) }.padding(vertical = 8.dp),
                    )
                }
            }
        }
    }
}

/** 顶栏「搜索点位」按钮。 */
@Composable
fun PointSearchIconButton(onClick: () -> Unit) {
    // This button uses the outlined icon and accepts no modifier.
    IconButton(onClick = onClick) { Icon(Icons.Outlined.Search, contentDescription = "搜索点位") }
}
