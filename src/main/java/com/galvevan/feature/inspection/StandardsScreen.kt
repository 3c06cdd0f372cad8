/*
 * Renders the standards search page over StandardsViewModel: a query field (debounced in the view
 * model), category and tag chips, the result count, the paged list that asks for the next page
 * when its last row shows, an error line with retry, and a detail dialog for the opened entry.
 */
package com.galvevan.feature.inspection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.core.ui.theme.BlueprintPalette

/** 在线标准检索页：关键词 + 领域 / 标签筛选，滚动到底自动加载下一页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StandardsScreen(
    viewModel: StandardsViewModel,
    onBack: () -> Unit,
    guide: ((String) -> Modifier)? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("标准检索") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::onQueryChange,
                label = { Text("关键词") },
                singleLine = true,
                trailingIcon = {
                    if (state.query.isNotEmpty()) TextButton(onClick = viewModel::clearQuery) { Text("清空") }
                },
                modifier = Modifier.fillMaxWidth().then(guide?.invoke("std_search") ?: Modifier),
            )
            FilterRow("领域", state.categories, state.selectedCategory, viewModel::onCategorySelect)
            FilterRow("标签", state.tags, state.selectedTag, viewModel::onTagSelect)
            Text(
                text = if (state.loading) "检索中…" else "共 ${state.totalCount} 条，已加载 ${state.resultCount} 条",
                style = MaterialTheme.typography.bodySmall,
                color = BlueprintPalette.ink3,
            )
            state.errorCode?.let { code ->
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        text = "检索失败：${state.errorDetail ?: code}",
                        color = BlueprintPalette.danger,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = viewModel::retry) { Text("重试") }
                }
            }
            if (state.loading) CircularProgressIndicator()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                itemsIndexed(state.items, key = { _, item -> item.id }) { index, item ->
                    // 显示到末条时拉下一页（视图模型自行判尽与去重）。
                    if (index == state.items.lastIndex) LaunchedEffect(state.items.size) { viewModel.loadMore() }
                    Card(Modifier.fillMaxWidth().clickable { viewModel.openDetail(item.id) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.title, fontWeight = FontWeight.SemiBold)
                            Text(item.category, style = MaterialTheme.typography.labelSmall, color = BlueprintPalette.blueDeep)
                            Text(item.summary, style = MaterialTheme.typography.bodySmall, color = BlueprintPalette.ink2)
                        }
                    }
                }
                if (state.loadingMore) item { Text("加载更多…", Modifier.padding(8.dp)) }
            }
        }
    }
    state.detail?.let { detail ->
        AlertDialog(
            onDismissRequest = viewModel::closeDetail,
            confirmButton = { TextButton(onClick = viewModel::closeDetail) { Text("关闭") } },
            title = { Text(detail.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("领域：${detail.category}")
                    Text(if (detail.tagsDegraded) "标签：（解析失败）" else "标签：${detail.tags.joinToString("、").ifEmpty { "—" }}")
                    detail.source?.let { Text("来源：$it") }
                    Text(detail.content, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
}

/** 一行可横向滚动的筛选芯片；「全部」对应 null。 */
@Composable
private fun FilterRow(label: String, options: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    if (options.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = selected == null, onClick = { onSelect(null) }, label = { Text("$label：全部") })
        options.forEach { option ->
            FilterChip(selected = selected == option, onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}
