/*
 * Renders a search panel over a route menu: a query field, summary lines and a list of matching
 * entries with one entry highlighted. The query text, the result list and the highlighted index
 * are all held in caller-owned state, and this code only writes the query and the index. Whatever
 * builds the results from the query lives with the caller, and the list here just reads the
 * current results. Arrow keys, Enter and row clicks all report a chosen entry's id through
 * onSelectSection, while Escape and the close button call onDismiss.
 */
package com.galvevan.feature.pipeline.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.routemenu.RouteSearchEntry

/**
 * The focusRequester is attached to the text field, so requesting focus through it routes key
 * presses into the field's preview handler below.
 */
@Composable
internal fun RouteMenuPanelContent(
    menu: RouteMenu,
    listState: LazyListState,
    onSelectSection: (String) -> Unit,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    queryState: MutableState<String>,
    resultsState: MutableState<List<RouteSearchEntry>>,
    selectedState: MutableState<Int>,
    title: String,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    // Arrow keys move the highlighted result, Enter opens it, Escape closes the panel.
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // The list is read once per key press, so the bound checks and the Enter
                        // lookup see the same list.
                        val results = resultsState.value
                        when (event.key) {
                            Key.DirectionDown -> {
                                if (results.isNotEmpty()) {
                                    // The empty check matters because lastIndex of an empty list
                                    // is -1 and would push the index negative. With three results
                                    // and index 2, Down keeps the index at 2.
                                    selectedState.value = (selectedState.value + 1).coerceAtMost(results.lastIndex)
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Up stops at 0, so from 0 it stays at 0. Returning true consumes
                                // the key, so the field's own cursor does not move.
                                selectedState.value = (selectedState.value - 1).coerceAtLeast(0)
                                true
                            }
                            Key.Enter -> {
                                // getOrNull turns Enter into a no-op when the stored index is
                                // outside the current list, for example when the results are empty
                                // or have shrunk below the index.
                                results.getOrNull(selectedState.value)?.let { onSelectSection(it.id) }
                                true
                            }
                            Key.Escape -> {
                                onDismiss()
                                true
                            }
                            else -> false
                        }
                    },
                singleLine = true,
                label = { Text(title) },
                placeholder = { Text("搜索线路或区段") },
                trailingIcon = {
                    if (queryState.value.isNotEmpty()) {
                        // Clearing writes only the query state, and refreshing the results from it
                        // is left to the caller.
                        IconButton(onClick = { queryState.value = "" }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                },
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = onDismiss,
            ) {
                Text("关闭")
            }
        }

        Spacer(Modifier.height(8.dp))
        menu.areaLabel?.let {
            MetaLine("区域：$it")
        }
        // The hit count is the size of the current result list, so it follows whatever the caller
        // last put there.
        MetaLine("线路 ${menu.lineCount} · 区段 ${menu.sectionCount} · 命中 ${resultsState.value.size}")
        menu.note?.let { MetaLine(it) }
        Spacer(Modifier.height(8.dp))

        // An empty menu is checked first, so its message wins over the no-match message.
        if (menu.isEmpty()) {
            EmptyBox("暂无线路数据")
        } else if (resultsState.value.isEmpty()) {
            EmptyBox("没有匹配的线路或区段")
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Prefixing the id with the kind name gives two entries of different kinds that
                // share an id different keys.
                itemsIndexed(
                    items = resultsState.value,
                    key = { _, entry -> entry.kind.name + ":" + entry.id },
                ) { index, entry ->
                    Text(
                        text = "${entry.kind.name} · ${entry.id}",
                        fontWeight = if (index == selectedState.value) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectSection(entry.id) }
                            .padding(vertical = 8.dp),
                    )
                }
            }
        }
    }
}
