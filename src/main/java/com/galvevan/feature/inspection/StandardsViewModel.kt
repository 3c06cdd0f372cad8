/*
 * Backs a paged, filterable search over standards: query, category and tag choices are written
 * into one UiState flow, and each change starts a request through the repository. Typed queries
 * are debounced, while filter changes and load() search at once. Every request carries a sequence
 * number, and a response is written back only if that number is still current. Fetched Standard
 * objects pile up in `loaded`, deduplicated by id, and feed both the list items and the detail
 * view. Category and tag candidates are fetched in a separate job that never blocks the list.
 *
 * Normalizes tag input into a TagsParse. resolveTags sends a lone element starting with '[' to
 * parseTagsJson and trims any other list, dropping blanks. parseTagsJson never throws: parse
 * errors and non-array roots both give an empty, degraded result.
 */
package com.galvevan.feature.inspection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.StandardSearchRepository
import com.galvevan.core.domain.entity.Standard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * 在线标准检索的 ViewModel，仅依赖 [StandardSearchRepository]。
 *
 * 服务端失败时走结构化错误态（[UiState.errorCode]），不静默吞错。
 *
 * @param scope 协程作用域：为 null 时内部工作挂 [viewModelScope]，测试可注入自管 scope。
 */
class StandardsViewModel(
    private val repository: StandardSearchRepository,
    private val debounceMillis: Long = DEBOUNCE_MILLIS,
    private val pageSize: Int = DEFAULT_PAGE_SIZE,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * The getter is read on every launch, so an injected scope always takes priority over
     * viewModelScope.
     */
    private val workScope: CoroutineScope
        get() = scope ?: viewModelScope

    /** 列表条目：标题 / 分类 + 正文去空白后的单行摘要。 */
    data class ListItem(
        val id: String,
        val title: String,
        val category: String,
        val summary: String,
    )

    /** 详情：单条标准全文；标签本地解析，解析失败降级（[tagsDegraded]）。 */
    data class Detail(
        val id: String,
        val title: String,
        val category: String,
        val tags: List<String>,
        val tagsDegraded: Boolean,
        val source: String?,
        val content: String,
    )

    /**
     * 检索面板状态。
     *
     * - [loading]：首屏 / 新查询加载中。
     * - [loadingMore]：滚动追加中。
     * - [items]/[totalCount]：当前累积列表与总数（[hasMore] 据此判尽）。
     * - [errorCode]：非空 = 错误态。
     */
    data class UiState(
        val loading: Boolean = true,
        val loadingMore: Boolean = false,
        /** 搜索关键词（空 = 不限）。 */
        val query: String = "",
        /** 当前领域筛选，null = 不限。 */
        val selectedCategory: String? = null,
        /** 当前标签筛选，null = 不限。 */
        val selectedTag: String? = null,
        /** 分类候选（服务端返回）。 */
        val categories: List<String> = emptyList(),
        /** 标签候选（服务端返回后仅保留含中文字符的值）。 */
        val tags: List<String> = emptyList(),
        val items: List<ListItem> = emptyList(),
        val totalCount: Int = 0,
        val errorCode: String? = null,
        val errorDetail: String? = null,
        val detail: Detail? = null,
    ) {
        /** 是否还有下一页。 */
        val hasMore: Boolean get() = items.size < totalCount
        /** 当前已加载结果数。 */
        val resultCount: Int get() = items.size
        /** 是否存在任一筛选条件（关键词 / 领域 / 标签）。 */
        val filtersActive: Boolean get() = query.isNotBlank() || selectedCategory != null || selectedTag != null
    }

    /**
     * Starts with loading = true because init calls load() right away.
     */
    private val _state = MutableStateFlow(UiState())
    /** 检索面板状态流。 */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 递增请求序号：异步响应回写前比对，淘汰过期/被中断请求，防乱序回写（count/items 撕裂）。 */
    private var requestSeq = 0
    /** 当前在途首屏 / 新查询。 */
    private var searchJob: Job? = null
    /** 当前在途滚动追加（独立于首屏）。 */
    private var loadMoreJob: Job? = null
    /** 分类 / 标签候选拉取（非阻塞）。 */
    private var facetsJob: Job? = null
    /** 去抖中的搜索任务（键入节流）；领域 / 标签筛选与 load 不延迟。 */
    private var pendingSearch: Job? = null
    /** 当前所有已加载条目（累积，按 id 去重）；详情从此取。 */
    private var loaded: List<Standard> = emptyList()

    /**
     * Runs the first search and the facet fetch on construction, so callers need no separate start
     * call.
     */
    init {
        load()
    }

    /**
     * 进入页面：加载第一页，并并发拉分类 / 标签候选。
     * 保留关键词与筛选条件。
     */
    fun load() {
        // Stops every older job, including a pending debounce, so no earlier request can start or
        // write after this one.
        cancelWork()
        // Incrementing here makes any response still in flight fail the seq check in
        // performSearch.
        val seq = ++requestSeq
        _state.update {
            it.copy(loading = true, loadingMore = false, errorCode = null, errorDetail = null)
        }
        // Facets run in their own job, so a slow or failing categories/tags call never delays the
        // first page.
        facetsJob = workScope.launch { loadFacets() }
        searchJob = workScope.launch { performSearch(seq, offset = 0, append = false) }
    }

    /**
     * 键入查询：写入查询态，启动防抖定时 —— 静默窗口内不发请求；
     * 窗口到期时对当前态发起一次检索。相同查询无操作。
     */
    fun onQueryChange(query: String) {
        // Returning on an equal query keeps an already running debounce timer untouched instead of
        // restarting it.
        if (_state.value.query == query) return
        // Appends reuse the current requestSeq, which does not change until the debounce fires.
        // Cancelling here stops a page for the old query from merging into the list.
        loadMoreJob?.cancel()
        _state.update { it.copy(query = query, loadingMore = false) }
        pendingSearch?.cancel()
        pendingSearch = workScope.launch {
            delay(debounceMillis)
            beginSearch()
        }
    }

    /** 清空查询（同样经过防抖）。 */
    fun clearQuery() {
        onQueryChange("")
    }

    /**
     * 切换领域筛选：相同值无操作，否则立即对筛选态发起检索。
     * 领域筛选与关键词并行（AND 组合）。
     */
    fun onCategorySelect(category: String?) {
        // The pending debounce is dropped because beginSearch reads the query already stored in
        // state, so the typed text is still applied.
        if (_state.value.selectedCategory == category) return
        pendingSearch?.cancel()
        _state.update { it.copy(selectedCategory = category) }
        beginSearch()
    }

    /**
     * 切换标签筛选：相同值无操作，否则立即对筛选态发起检索。
     * 标签与领域筛选并行（AND 组合）。
     */
    fun onTagSelect(tag: String?) {
        if (_state.value.selectedTag == tag) return
        pendingSearch?.cancel()
        _state.update { it.copy(selectedTag = tag) }
        beginSearch()
    }

    /**
     * 滚动追加：未加载完且未在载，以当前已加载条数为 offset 拉下一页，
     * 追加累积（去重），不覆盖首屏。
     */
    fun loadMore() {
        val s = _state.value
        // Example with pageSize 50 and total 120: offsets run 0, 50, 100. Once 120 items are
        // loaded, items.size >= totalCount and this returns.
        if (s.loading || s.loadingMore || s.items.size >= s.totalCount) return
        // Reads the sequence without incrementing it, so the append is tied to the current list.
        // Any later new search makes its result stale.
        val seq = requestSeq
        _state.update { it.copy(loadingMore = true) }
        loadMoreJob = workScope.launch {
            performSearch(seq, offset = s.items.size, append = true)
        }
    }

    /**
     * 错误态重试：列表为空则重试首屏，否则清除错误后重试追加。
     */
    fun retry() {
        // With an empty list an append has no base, so the whole first page is reloaded.
        if (_state.value.items.isEmpty()) {
            load()
        } else {
            _state.update { it.copy(errorCode = null, errorDetail = null) }
            loadMore()
        }
    }

    /**
     * 打开详情：从已加载条目直接构建，无需二次拉取。标签本地解析，解析失败降级。
     */
    fun openDetail(id: String) {
        // Returns silently when the id is not among the accumulated items, for example after a
        // failed first page has cleared `loaded`.
        val std = loaded.find { it.id == id } ?: return
        val parsed = resolveTags(std.tags)
        _state.update {
            it.copy(
                detail = Detail(
                    id = std.id,
                    title = std.title,
                    category = std.category,
                    tags = parsed.tags,
                    tagsDegraded = parsed.degraded,
                    source = std.source,
                    content = std.content,
                ),
            )
        }
    }

    /** 关闭详情，回检索态。 */
    fun closeDetail() {
        _state.update { it.copy(detail = null) }
    }

    /** 取消全部在途工作（防抖 / 首屏 / 追加 / 候选）。 */
    private fun cancelWork() {
        // Cancelling the facet job too means a later load() starts a fresh facet fetch rather than
        // running two side by side.
        pendingSearch?.cancel()
        searchJob?.cancel()
        loadMoreJob?.cancel()
        facetsJob?.cancel()
    }

    /** 防抖/筛选到期：对当前查询 + 筛选态发起一次检索。 */
    private fun beginSearch() {
        // The facet job and pending debounce are kept; only list requests are replaced.
        searchJob?.cancel()
        loadMoreJob?.cancel()
        val seq = ++requestSeq
        _state.update {
            it.copy(loading = true, loadingMore = false, errorCode = null, errorDetail = null)
        }
        searchJob = workScope.launch { performSearch(seq, offset = 0, append = false) }
    }

    /**
     * 拉一页并决议：首屏（append=false）累积清零重建，追加（append=true）累积去重追加。
     * 期间被新请求取代则丢弃结果（防乱序回写）。失败时走结构化错误态。
     */
    private suspend fun performSearch(seq: Int, offset: Int, append: Boolean) {
        // 读取当前关键词 + 领域筛选 + 标签筛选。
        val s = _state.value
        val outcome = repository.search(
            query = s.query.trim(),
            category = s.selectedCategory,
            tag = s.selectedTag,
            limit = pageSize,
            offset = offset,
        )
        // Cancellation alone may not stop a call that has already returned. This comparison drops
        // any result whose request was replaced after it started.
        if (seq != requestSeq) return // 被取代 → 丢弃，不覆盖新态
        when (outcome) {
            is Outcome.Ok -> {
                val page = outcome.value
                // On append, new items go after the existing ones. distinctBy keeps the first copy
                // of an id, so a repeated id keeps its old position.
                val acc = if (append) loaded + page.items else page.items
                // items is rebuilt from this deduplicated list, so resultCount can fall short of
                // the raw sum of page sizes.
                loaded = acc.distinctBy { it.id }
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        items = loaded.map { std -> std.toListItem() },
                        totalCount = page.total,
                        errorCode = null,
                        errorDetail = null,
                    )
                }
            }
            is Outcome.Failure -> {
                val reason = outcome.reason
                // A failed append keeps the items already shown, so retry() takes the loadMore
                // branch.
                if (append) {
                    _state.update {
                        it.copy(loadingMore = false, errorCode = reason.code, errorDetail = reason.detail)
                    }
                } else {
                    // A failed first page empties the accumulation, which keeps openDetail from
                    // showing entries that are no longer listed.
                    loaded = emptyList()
                    _state.update {
                        it.copy(
                            loading = false,
                            loadingMore = false,
                            items = emptyList(),
                            totalCount = 0,
                            errorCode = reason.code,
                            errorDetail = reason.detail,
                        )
                    }
                }
            }
        }
    }

    /**
     * 依次拉分类 / 标签候选：失败不阻塞，对应维度保持原值。
     * 标签仅保留含中文字符（CJK 统一表意文字）的值。
     */
    private suspend fun loadFacets() {
        // The two calls run one after the other in the same coroutine, and each can fail on its
        // own.
        val catOutcome = repository.categories()
        val tagOutcome = repository.tags()
        // A tag is kept when at least one character falls in the range shown. A failed tags call
        // yields null, and the previous tag list is kept.
        val safeTags = (tagOutcome as? Outcome.Ok)?.value?.filter { tag ->
            tag.any { c -> c >= '\u4e00' && c < '\ua000' }
        }
        _state.update {
            it.copy(
                categories = (catOutcome as? Outcome.Ok)?.value ?: it.categories,
                tags = safeTags ?: it.tags,
            )
        }
    }

    /** 转换为列表条目（正文折叠为摘要）。 */
    private fun Standard.toListItem(): ListItem =
        ListItem(id = id, title = title, category = category, summary = summarize(content))

    companion object {
        /** 查询防抖窗口（毫秒）。 */
        const val DEBOUNCE_MILLIS = 300L
        /** 分页大小。 */
        const val DEFAULT_PAGE_SIZE = 50
        /** 摘要最长字符数。 */
        const val SUMMARY_LENGTH = 80
        // Matches runs of any whitespace, including newlines and tabs.
        private val WHITESPACE = Regex("\\s+")

        /**
         * 摘要：连续空白（换行/制表/空格）合为单空格并去首尾空白后，取前 [SUMMARY_LENGTH] 字，
         * 超长缀 …（短文本原样返回）。
         */
        fun summarize(content: String): String {
            // Example: "A\n\n  B " flattens to "A B".
            val flat = content.replace(WHITESPACE, " ").trim()
            // Text of 100 characters becomes its first 80 plus "…", 81 characters in all. Text of
            // exactly 80 characters is returned unchanged.
            return if (flat.length > SUMMARY_LENGTH) flat.take(SUMMARY_LENGTH) + "…" else flat
        }
    }
}

private val TAGS_JSON =
    Json {
        ignoreUnknownKeys = true
    }

/**
 * 解析 [raw]（JSON 文本）为 tags 列表。
 * - null / blank → 空列表、未降级。
 * - 非数组或解析失败 → degraded=true、tags=emptyList()，绝不向上抛。
 */
public fun parseTagsJson(raw: String?): TagsParse {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return TagsParse(emptyList(), degraded = false)
    return runCatching {
        val element = TAGS_JSON.parseToJsonElement(text)
        if (element is JsonArray) {
            val list =
                element.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.map { it.trim() }.filter { it.isNotEmpty() }
            TagsParse(list, degraded = false)
        } else {
            // 非数组（如 object/number）→ 降级
            TagsParse(emptyList(), degraded = true)
        }
    }.getOrElse {
        TagsParse(emptyList(), degraded = true)
    }
}

/**
 * 单个元素且以 '[' 开头时按 JSON 数组解析；否则逐项 trim 并去掉空值。
 */
public fun resolveTags(tags: List<String>): TagsParse {
    val single = tags.singleOrNull()?.trim()
    // A lone element such as "x" that does not start with '[' stays a plain tag.
    if (single != null && single.startsWith("[")) return parseTagsJson(single)
    return TagsParse(tags.map { it.trim() }.filter { it.isNotEmpty() }, degraded = false)
}
