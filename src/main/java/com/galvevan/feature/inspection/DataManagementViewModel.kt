/*
 * Backs a data-management screen: it counts inspection records and files, exports inspection data,
 * deletes the stale export and report entries the user ticks, saves or clears the sync server
 * settings, and runs uploads, one-click sync and a pull of the server's CORS config. Every result
 * lands in one UiState held in a MutableStateFlow. Each action first sets a busy flag or status
 * synchronously, then launches on workScope and does file or repository work on ioDispatcher.
 * refresh is the shared re-read step: it runs at construction and after a successful export,
 * upload, one-click sync or cleanup. All server calls take their settings from effectiveConfig.
 *
 * File helpers: comparators sort newest first with a name tie-break, and byte counts print as B,
 * KB or MB.
 */
package com.galvevan.feature.inspection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.DefaultSyncClient
import com.galvevan.core.data.sync.NtripApplyDecision
import com.galvevan.core.data.sync.NtripConfigDto
import com.galvevan.core.data.sync.NtripConfigMerge
import com.galvevan.core.data.sync.SyncClient
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncDefaults
import com.galvevan.core.data.sync.SyncPhase
import com.galvevan.core.data.sync.SyncResult
import com.galvevan.core.data.sync.SyncSettingsStore
import com.galvevan.core.data.sync.SyncSummary
import com.galvevan.core.data.sync.maskToken
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.usecase.ExportSummary
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ByLastModifiedDescending(): Comparator<File> = compareByDescending<File> { it.lastModified() }

fun ThenByNameDescending(base: Comparator<File>): Comparator<File> =
    Comparator { left, right ->
        val diff = base.compare(left, right)
        // Arguments are swapped, so at equal timestamps b.json sorts before a.json.
        if (diff != 0) diff else compareValues(right.name, left.name)
    }

fun formatBytes(sizeBytes: Long): String =
    when {
        // Locale.US keeps a dot as the decimal point, so 1572864 bytes prints as 1.5 MB.
        sizeBytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", sizeBytes / (1024.0 * 1024.0))
        sizeBytes >= 1024 -> String.format(Locale.US, "%.1f KB", sizeBytes / 1024.0)
        else -> "$sizeBytes B"
    }

/**
 * 数据管理：本地导出、导出/报告目录清理、同步服务器配置、一键同步与服务器 CORS 配置拉取。
 *
 * 统计在 IO 线程按需计算；清理只删除用户勾选的项；同步 token 仅遮罩展示。
 */
class DataManagementViewModel(
    private val inspectionRepository: InspectionRepository,
    private val attachmentRepository: AttachmentRepository,
    internal val exportInspection: suspend () -> Outcome<ExportSummary>,
    private val syncSettingsStore: SyncSettingsStore,
    private val exportsDir: File,
    private val reportsDir: File,
    /** 内置同步服务器默认配置；用户未保存配置时作为回落。 */
    private val syncDefaults: SyncConfig? = SyncDefaults.config,
    private val syncClientFactory: (SyncConfig) -> SyncClient = { DefaultSyncClient(it) },
    private val oneClickSync: suspend (SyncConfig, (SyncPhase) -> Unit) -> Outcome<SyncSummary> =
        { _, _ -> Outcome.Failure(FailureReason("InvalidConfig", null)) },
    private val pendingSyncCountProvider: suspend () -> Int = { 0 },
    private val drainRetries: suspend (SyncConfig) -> Int = { 0 },
    private val ntripConfigProvider: suspend () -> NtripConfigDto? = { null },
    private val ntripConfigApplier: suspend (NtripConfigDto) -> Unit = { },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    /** 概览计数。 */
    data class Overview(
        val taskCount: Int = 0,
        val pointCount: Int = 0,
        val defectCount: Int = 0,
        val attachmentCount: Int = 0,
    )

    /** 单个目录的文件数 / 总大小统计。 */
    data class DirStats(val fileCount: Int = 0, val sizeBytes: Long = 0)

    /** 最近一次导出目录信息。 */
    data class ExportInfo(
        val dirName: String,
        val file: File,
        val updatedAtMs: Long,
        val sizeBytes: Long,
        val fileCount: Int,
    )

    /** 可清理候选项（每个目录中最新的一项已排除）。 */
    data class CleanupItem(
        val path: String,
        val displayName: String,
        val sizeBytes: Long,
        val isDirectory: Boolean,
    )

    // Status of the plain upload in syncNow. Uploading doubles as that method's re-entry guard,
    // and Failed carries either readableFailure text or a fixed message.
    sealed interface SyncStatus {
        data object Idle : SyncStatus
        data object Uploading : SyncStatus
        data class Ok(val result: SyncResult) : SyncStatus
        data class Failed(val reason: String) : SyncStatus
    }

    /** 启动条聚合连接状态。 */
    enum class ConnectionState {
        /** 未配置服务器地址与 token（本地无可用同步配置）。 */
        NOT_CONFIGURED,

        /** 已配置同步服务器，且未检测到离线。 */
        ONLINE,

        /** 最近一次一键同步因网络错误或超时失败。 */
        OFFLINE,
    }

    /** 一键同步单步状态。 */
    sealed interface OneClickStatus {
        /**
         * Idle is the resting state, set at start and by dismissSyncSummary. Only InProgress
         * blocks a new oneClickSyncNow, so a run can start again straight after Done or Failed.
         */
        data object Idle : OneClickStatus

        /** 进行中，[phase] 为当前同步阶段。 */
        data class InProgress(val phase: SyncPhase) : OneClickStatus

        /**
         * Done and Failed are never cleared by refresh. The UI returns to Idle only through
         * dismissSyncSummary.
         */
        data class Done(val summary: SyncSummary) : OneClickStatus
        data class Failed(val reason: String) : OneClickStatus
    }

    /**
     * UI 状态。
     *
     * [oneClickStatus] / [pendingSyncCount] / [configured] / [connectionState] /
     * [lastSyncAtMs] 聚合启动条的连接状态；未配置时为 [ConnectionState.NOT_CONFIGURED]。
     */
    data class UiState(
        val loading: Boolean = true,
        val overview: Overview = Overview(),
        val exportsStats: DirStats = DirStats(),
        val reportsStats: DirStats = DirStats(),
        val latestExport: ExportInfo? = null,
        val exporting: Boolean = false,
        val configured: Boolean = false,
        val baseUrl: String = "",
        val maskedToken: String = "",
        val syncStatus: SyncStatus = SyncStatus.Idle,
        /** 待同步条数。 */
        val pendingSyncCount: Int = 0,
        /** 启动条连接状态（按配置有无与最近一次同步结果聚合）。 */
        val connectionState: ConnectionState = ConnectionState.NOT_CONFIGURED,
        /** 最近一次成功同步时点（epoch ms，持久化）；未知时为 null。 */
        val lastSyncAtMs: Long? = null,
        /** 一键同步状态。 */
        val oneClickStatus: OneClickStatus = OneClickStatus.Idle,
        /** 正在拉取服务器 CORS 配置。 */
        val pullingNtrip: Boolean = false,
        /** 远端与本地不同时的待确认配置；确认前不覆盖本地。 */
        val pendingRemoteNtrip: NtripConfigDto? = null,
        val cleanupCandidates: List<CleanupItem> = emptyList(),
        /** 用户勾选的待清理路径。 */
        val selectedCleanupPaths: Set<String> = emptySet(),
        val cleaning: Boolean = false,
        val message: String? = null,
    )

    // Every write goes through update, which re-applies its lambda to the latest value.
    // Overlapping coroutines, such as a refresh started by exportNow while another refresh runs,
    // therefore do not drop each other's fields.
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // The getter is evaluated on each use. With no injected scope, work runs in viewModelScope and
    // is cancelled when the ViewModel is cleared; an injected scope lets callers control the
    // coroutines.
    private val workScope: CoroutineScope get() = scope ?: viewModelScope

    /** 创建后立即刷新一次。 */
    init {
        // _state is declared above this block, so its initializer has already run when refresh
        // launches here. Moving init above that declaration would make refresh touch an
        // uninitialised field.
        refresh()
    }

    /** 重新统计概览与存储（IO 线程）；有同步配置时顺带补传待派发重试。 */
    fun refresh() {
        // Sets loading, gathers counts and file scans on ioDispatcher, then resolves the config,
        // drains retries and reads the last sync time in the launching context, and finally
        // publishes everything in one update.
        workScope.launch {
            _state.update { it.copy(loading = true) }
            // All reads happen in one IO hop and return as a RefreshSnapshot, so the heavy fields
            // are written to state in a single update.
            val snapshot = withContext(ioDispatcher) {
                // Each count is the size of a fully loaded list. Unlike the pending count below,
                // these reads are not wrapped in runCatching.
                val overview = Overview(
                    taskCount = inspectionRepository.allTasks().size,
                    pointCount = inspectionRepository.allPoints().size,
                    defectCount = inspectionRepository.allDefects().size,
                    attachmentCount = attachmentRepository.all().size,
                )
                // pendingSyncCount falls back to 0 when the provider throws.
                RefreshSnapshot(
                    overview = overview,
                    candidates = scanCleanup(),
                    exportsStats = dirStats(exportsDir),
                    reportsStats = dirStats(reportsDir),
                    latestExport = latestExportInfo(),
                    pendingSyncCount = runCatching { pendingSyncCountProvider() }.getOrDefault(0),
                )
            }
            // drainRetries runs outside withContext, in the launching context. Its returned Int is
            // ignored.
            val config = effectiveConfig()
            // 有服务器配置才补传；补传失败不影响刷新。
            config?.let { runCatching { drainRetries(it) } }
            // A failing store read yields null, which the UI shows as unknown.
            val latest = runCatching { syncSettingsStore.loadLastSyncAt() }.getOrNull()
            val candidates = snapshot.candidates
            _state.update {
                // selectedCleanupPaths keeps the earlier tick state of candidates that were already
                // listed, and newly listed stale items are pre-ticked.
                it.copy(
                    loading = false,
                    overview = snapshot.overview,
                    exportsStats = snapshot.exportsStats,
                    reportsStats = snapshot.reportsStats,
                    latestExport = snapshot.latestExport,
                    configured = config != null,
                    baseUrl = config?.baseUrl.orEmpty(),
                    maskedToken = config?.let { c -> maskToken(c.token) }.orEmpty(),
                    pendingSyncCount = snapshot.pendingSyncCount,
                    connectionState = if (config == null) {
                        ConnectionState.NOT_CONFIGURED
                    } else {
                        // connectionState here depends only on whether a config exists. An OFFLINE
                        // left by a failed one-click sync becomes ONLINE again on the next
                        // refresh.
                        ConnectionState.ONLINE
                    },
                    lastSyncAtMs = latest,
                    cleanupCandidates = candidates,
                    selectedCleanupPaths = candidates.map { c -> c.path }
                        .filter { p -> it.cleanupCandidates.none { c -> c.path == p } || p in it.selectedCleanupPaths }
                        .toSet(),
                )
            }
        }
    }

    /** 立即导出（成功/失败文案化）。 */
    fun exportNow() {
        // The check and the flag are set synchronously before launch, so a second tap right after
        // the first sees exporting=true and returns.
        if (_state.value.exporting) return
        _state.update { it.copy(exporting = true, message = "正在导出…") }
        workScope.launch {
            // The export runs on ioDispatcher, and its Outcome alone decides the message.
            val result = withContext(ioDispatcher) { exportInspection() }
            when (result) {
                is Outcome.Ok -> {
                    _state.update {
                        it.copy(
                            exporting = false,
                            message = "导出完成：${result.value.fileCount} 个文件",
                        )
                    }
                    // refresh rescans, so the new export becomes latestExport and the previously
                    // newest entry in exportsDir becomes a cleanup candidate.
                    refresh()
                }

                is Outcome.Failure -> {
                    // The detail is preferred and the code is the fallback.
                    // FailureReason("IoError", null) shows "导出失败：IoError".
                    val detail = result.reason.detail ?: result.reason.code
                    _state.update {
                        it.copy(exporting = false, message = "导出失败：$detail")
                    }
                }
            }
        }
    }

    /**
     * 保存同步配置。仅经 [SyncConfig.validate] 校验，无效配置文案化提示后不保存；
     * token 回显走 [maskToken]。返回是否已保存。
     */
    fun saveSyncConfig(baseUrl: String, token: String): Boolean {
        // Only the URL is trimmed here; the token is trimmed on the next line.
        val trimmedUrl = baseUrl.trim()
        val existing = effectiveConfig()
        // token 留空则复用当前生效的 token，便于只改 baseUrl。
        val effectiveToken = token.trim().ifEmpty { existing?.token.orEmpty() }
        // Validation runs on the final pair, so a reused token is checked together with the new
        // URL.
        val error = SyncConfig(baseUrl = trimmedUrl, token = effectiveToken).validate()
        if (error != null) {
            val detail = error.detail ?: error.code
            _state.update { it.copy(message = "配置无效：$detail") }
            return false
        }
        // Save runs synchronously on the caller's thread. Store exceptions are caught and shown,
        // and state changes only on success.
        return runCatching { syncSettingsStore.save(trimmedUrl, effectiveToken) }
            .onSuccess {
                // 仅用遮罩回显 token。
                _state.update {
                    // Only maskToken's result enters state, so the plain token is never exposed
                    // through the StateFlow.
                    it.copy(
                        configured = true,
                        baseUrl = trimmedUrl,
                        maskedToken = maskToken(effectiveToken).orEmpty(),
                        connectionState = ConnectionState.ONLINE,
                        message = "同步配置已保存",
                    )
                }
            }
            .onFailure { error -> _state.update { it.copy(message = "保存失败：${error.message ?: "未知错误"}") } }
            .isSuccess
    }

    /** 清除已存同步配置；之后若有内置默认则回落到默认配置。 */
    fun clearSyncConfig() {
        // After a successful clear, effectiveConfig reads the store again. If the store now
        // returns null, syncDefaults takes over.
        runCatching { syncSettingsStore.clear() }
            .onSuccess {
                // 清除已存值后重算生效配置：有内置默认则继续显示默认（configured=true），否则显示未配置。
                val effective = effectiveConfig()
                // configured stays true whenever built-in defaults exist, so clearing does not by
                // itself make the screen unconfigured.
                _state.update {
                    it.copy(
                        configured = effective != null,
                        baseUrl = effective?.baseUrl.orEmpty(),
                        maskedToken = effective?.let { c -> maskToken(c.token) }.orEmpty(),
                        connectionState = if (effective != null) it.connectionState else ConnectionState.NOT_CONFIGURED,
                        message = if (effective != null) "已清除，回落内置默认配置" else "同步配置已清除",
                    )
                }
            }
            .onFailure { error -> _state.update { it.copy(message = "清除失败：${error.message ?: "未知错误"}") } }
    }

    /**
     * 生效同步配置：已存配置优先，否则回落内置默认 [syncDefaults]。两者皆无才是未配置。
     * 存储读失败也回落内置默认。
     */
    private fun effectiveConfig(): SyncConfig? =
        runCatching { syncSettingsStore.load() }.getOrNull() ?: syncDefaults

    /** 上传巡检导出 JSON（结果文案化）。 */
    fun syncNow() {
        // Uploading is set before launch and acts as the re-entry guard. Every exit path replaces
        // it with Ok or Failed.
        if (_state.value.syncStatus is SyncStatus.Uploading) return
        _state.update { it.copy(syncStatus = SyncStatus.Uploading) }
        workScope.launch {
            // 无生效配置时直接提示失败。
            val config = effectiveConfig()
            if (config == null) {
                _state.update {
                    it.copy(syncStatus = SyncStatus.Failed("尚未配置服务器地址与 token"))
                }
                return@launch
            }
            // 读取最近一份导出 JSON（无则即时导出一次）。
            val json = withContext(ioDispatcher) { latestExportJsonText() }
            if (json == null) {
                _state.update { it.copy(syncStatus = SyncStatus.Failed("暂无可同步的巡检数据")) }
                return@launch
            }
            // Any throwable from the factory or the push becomes NetworkError, which
            // readableFailure shows as "网络异常" plus the message.
            val result: Outcome<SyncResult> = try {
                syncClientFactory(config).pushInspections(json)
            } catch (e: Throwable) {
                Outcome.Failure(FailureReason("NetworkError", e.message))
            }
            when (result) {
                is Outcome.Ok -> {
                    _state.update { it.copy(syncStatus = SyncStatus.Ok(result.value)) }
                    // After a successful upload, refresh recounts files and the pending count.
                    refresh()
                }

                is Outcome.Failure -> {
                    _state.update {
                        it.copy(syncStatus = SyncStatus.Failed(readableFailure(result.reason)))
                    }
                }
            }
        }
    }

    /**
     * 一键同步：先补传待派发重试，再执行 [oneClickSync]，阶段进度经 [OneClickStatus] 推给 UI。
     * 成功时记录并持久化最近同步时间后刷新；失败只文案化提示，不清配置。进行中重复调用被忽略。
     */
    fun oneClickSyncNow() {
        // Re-entry guard: only InProgress blocks another call.
        if (_state.value.oneClickStatus is OneClickStatus.InProgress) return
        // The bar shows SyncPhase.IDLE until oneClickSync reports its first phase.
        _state.update { it.copy(oneClickStatus = OneClickStatus.InProgress(SyncPhase.IDLE)) }
        workScope.launch {
            // With no saved or default config, both the bar state and the result show the
            // not-configured condition.
            val config = effectiveConfig()
            if (config == null) {
                _state.update {
                    it.copy(
                        connectionState = ConnectionState.NOT_CONFIGURED,
                        oneClickStatus = OneClickStatus.Failed("尚未配置服务器地址与 token"),
                    )
                }
                return@launch
            }
            // 先补传待派发重试，失败不阻断本轮同步。
            runCatching { drainRetries(config) }
            // ONLINE is set before the sync itself runs. A failure below may switch it to OFFLINE.
            _state.update { it.copy(connectionState = ConnectionState.ONLINE) }
            val result: Outcome<SyncSummary> = try {
                oneClickSync(config) { phase ->
                    // 仅在仍处于进行中时更新阶段。
                    _state.update {
                        // Phases are applied only while the status is still InProgress. If
                        // dismissSyncSummary sets Idle mid-run, later phase callbacks are dropped
                        // instead of reviving the progress bar.
                        if (it.oneClickStatus is OneClickStatus.InProgress) {
                            it.copy(oneClickStatus = OneClickStatus.InProgress(phase))
                        } else {
                            it
                        }
                    }
                }
            } catch (e: Throwable) {
                // A thrown exception is mapped to NetworkError, which isOffline treats as offline.
                Outcome.Failure(FailureReason("NetworkError", e.message))
            }
            when (result) {
                is Outcome.Ok -> {
                    // clock is injected so the recorded time can be controlled. A failure to
                    // persist it is ignored, and the in-memory lastSyncAtMs is still set.
                    val now = clock()
                    runCatching { syncSettingsStore.saveLastSyncAt(now) }
                    _state.update {
                        it.copy(
                            connectionState = ConnectionState.ONLINE,
                            lastSyncAtMs = now,
                            oneClickStatus = OneClickStatus.Done(result.value),
                        )
                    }
                    // refresh then reloads lastSyncAtMs from the store and recomputes
                    // connectionState from the config.
                    refresh()
                }

                is Outcome.Failure -> {
                    // 网络错误或超时视为离线；其它失败保持原连接状态。
                    _state.update {
                        it.copy(
                            connectionState = if (isOffline(result.reason)) {
                                ConnectionState.OFFLINE
                            } else {
                                it.connectionState
                            },
                            oneClickStatus = OneClickStatus.Failed(readableFailure(result.reason)),
                        )
                    }
                }
            }
        }
    }

    /** 收起一键同步结果条。 */
    fun dismissSyncSummary() {
        // Only the one-click status is reset. connectionState and lastSyncAtMs stay as they are.
        _state.update { it.copy(oneClickStatus = OneClickStatus.Idle) }
    }

    /**
     * 拉取服务器的 CORS 配置，不静默覆盖本地：
     * 远端存在且与本地不同 → 置 [UiState.pendingRemoteNtrip] 待确认；无差异仅提示；远端不存在仅提示。
     */
    fun pullRemoteNtripConfig() {
        // Re-entry guard. pullingNtrip is cleared on every exit path below.
        if (_state.value.pullingNtrip) return
        _state.update { it.copy(pullingNtrip = true, message = "正在拉取服务器 CORS 配置…") }
        workScope.launch {
            val config = effectiveConfig()
            if (config == null) {
                _state.update { it.copy(pullingNtrip = false, message = "尚未配置服务器地址与 token") }
                return@launch
            }
            // A successful pull may carry null, meaning the server has no config. Thrown
            // exceptions become NetworkError.
            val pulled: Outcome<NtripConfigDto?> = try {
                syncClientFactory(config).pullNtripConfig()
            } catch (e: Throwable) {
                Outcome.Failure(FailureReason("NetworkError", e.message))
            }
            val remote = when (pulled) {
                is Outcome.Ok -> pulled.value
                is Outcome.Failure -> {
                    _state.update {
                        it.copy(
                            pullingNtrip = false,
                            message = "拉取失败：${readableFailure(pulled.reason)}",
                        )
                    }
                    return@launch
                }
            }
            // A failing local read counts as having no local config, and null is passed to decide.
            val local = runCatching { ntripConfigProvider() }.getOrNull()
            // The four-way choice comes from NtripConfigMerge.decide. Only APPLY writes without
            // asking; CONFLICT waits for the user.
            when (NtripConfigMerge.decide(local, remote)) {
                NtripApplyDecision.NO_REMOTE ->
                    _state.update { it.copy(pullingNtrip = false, message = "服务器尚未配置 CORS 账号") }
                NtripApplyDecision.APPLY ->
                    if (remote != null) {
                        applyRemoteNtrip(remote, "已应用服务器 CORS 配置")
                    } else {
                        _state.update { it.copy(pullingNtrip = false, message = "服务器尚未配置 CORS 账号") }
                    }
                NtripApplyDecision.UNCHANGED ->
                    _state.update { it.copy(pullingNtrip = false, message = "本地与服务器 CORS 配置一致") }
                // Nothing is written here. pullingNtrip is cleared, so another pull may replace
                // pendingRemoteNtrip before the user confirms.
                NtripApplyDecision.CONFLICT ->
                    _state.update {
                        it.copy(
                            pullingNtrip = false,
                            pendingRemoteNtrip = remote,
                            message = "服务器 CORS 配置与本地不同：确认后覆盖（绝不静默覆盖）",
                        )
                    }
            }
        }
    }

    /** 用户确认以服务器配置覆盖本地。 */
    fun confirmApplyRemoteNtrip() {
        // Returns when nothing is pending. pendingRemoteNtrip is cleared only if applying
        // succeeds, so a failed apply can be confirmed again.
        val remote = _state.value.pendingRemoteNtrip ?: return
        workScope.launch { applyRemoteNtrip(remote, "已应用服务器 CORS 配置（已覆盖本地）") }
    }

    /** 用户拒绝覆盖：丢弃待确认项，本地不变。 */
    fun dismissRemoteNtrip() {
        // The pending remote config is dropped, and the local config is never touched.
        _state.update { it.copy(pendingRemoteNtrip = null) }
    }

    /** 经 [ntripConfigApplier] 应用远端配置，并更新 UI 状态。 */
    private suspend fun applyRemoteNtrip(remote: NtripConfigDto, successMessage: String) {
        // Exceptions from the applier are caught. pullingNtrip is reset in both branches because
        // this method also ends a pull.
        runCatching { ntripConfigApplier(remote) }
            .onSuccess {
                _state.update { it.copy(pullingNtrip = false, pendingRemoteNtrip = null, message = successMessage) }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(
                        pullingNtrip = false,
                        message = "应用失败：${error.message ?: "未知错误"}",
                    )
                }
            }
    }

    /** 勾选 / 取消一项待清理。 */
    fun toggleCleanupItem(path: String) {
        // Toggle via add: if path is already in the set, add returns false and it is removed.
        // Ticking "x" twice leaves it unticked.
        _state.update {
            val next = it.selectedCleanupPaths.toMutableSet()
            if (!next.add(path)) next.remove(path)
            it.copy(selectedCleanupPaths = next)
        }
    }

    // Ticks exactly the current candidates and drops paths that are no longer listed.
    fun selectAllCleanup() {
        _state.update { it.copy(selectedCleanupPaths = it.cleanupCandidates.map { c -> c.path }.toSet()) }
    }

    fun clearCleanupSelection() {
        _state.update { it.copy(selectedCleanupPaths = emptySet()) }
    }

    /** 仅删除已勾选的清理候选项。 */
    fun cleanupSelected() {
        // Selection and candidates are read once. Ticked paths that are no longer candidates are
        // ignored, and only listed candidates are ever deleted.
        val current = _state.value
        if (current.cleaning) return
        val targets = current.cleanupCandidates
            .filter { current.selectedCleanupPaths.contains(it.path) }
        if (targets.isEmpty()) {
            _state.update { it.copy(message = "未选择要清理的项") }
            return
        }
        // cleaning is set before launch, so a second call returns at the guard above.
        _state.update { it.copy(cleaning = true) }
        workScope.launch {
            var deleted = 0
            var freed = 0L
            withContext(ioDispatcher) {
                for (target in targets) {
                    // Freed space uses the size recorded at scan time, not a re-measurement.
                    val sizeBefore = target.sizeBytes
                    val ok = runCatching {
                        // deleteRecursively returns false if any part could not be removed. That
                        // item is then not counted, even if some of its contents are gone.
                        if (File(target.path).isDirectory) {
                            File(target.path).deleteRecursively()
                        } else {
                            File(target.path).delete()
                        }
                    }.getOrDefault(false)
                    // The counters are changed inside withContext and read only after it returns,
                    // so they are accessed in sequence.
                    if (ok) {
                        deleted += 1
                        freed += sizeBefore
                    }
                }
            }
            _state.update {
                it.copy(
                    cleaning = false,
                    message = "已清理 $deleted 项，释放 ${formatBytes(freed)}",
                )
            }
            // Rescanning rebuilds the candidates and ticks the newly listed ones.
            refresh()
        }
    }

    // Clears the shared message once the UI has shown it.
    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /** 允许其它数据管理 UI 事件复用同一 message 通道。 */
    fun notifyMessage(message: String) {
        // Lets other parts of the screen post text into the same message field.
        _state.update { it.copy(message = message) }
    }

    // ----------------------------------------------------------------- 内部：统计/扫描（IO 线程）

    private data class RefreshSnapshot(
        val overview: Overview,
        val candidates: List<CleanupItem>,
        val exportsStats: DirStats,
        val reportsStats: DirStats,
        val latestExport: ExportInfo?,
        /** 待同步条数，供 [UiState.pendingSyncCount] 展示。 */
        val pendingSyncCount: Int,
    )

    /** 最近一次导出：最新一份含 inspection-export-v1.json 的导出目录。 */
    private fun latestExportInfo(): ExportInfo? {
        /**
         * newestExportDir already requires the JSON file. This recheck covers the file vanishing
         * between the two calls.
         */
        val latest = newestExportDir() ?: return null
        val manifest = File(latest, "inspection-export-v1.json")
        if (!manifest.isFile) return null
        /**
         * Size and count cover only this export directory, and updatedAtMs is the directory's own
         * lastModified.
         */
        val stats = dirStats(latest)
        return ExportInfo(
            dirName = latest.name,
            file = manifest,
            updatedAtMs = latest.lastModified(),
            sizeBytes = stats.sizeBytes,
            fileCount = stats.fileCount,
        )
    }

    private fun newestExportDir(): File? {
        // A null listFiles result becomes an empty list and hence null. Sorting puts the newest
        // mtime first and breaks ties by name descending, so between "b" and "a" with equal mtime,
        // "b" wins.
        val exportSubdirs = exportsDir
            .listFiles()
            ?.filter { it.isDirectory && File(it, "inspection-export-v1.json").isFile }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .orEmpty()
        return exportSubdirs.firstOrNull()
    }

    /**
     * 最近一份导出目录里的 `inspection-export-v1.json` 文本；
     * 若尚无导出，则即时触发一次导出并读取结果文件。
     */
    internal suspend fun latestExportJsonText(): String? {
        // An existing export's JSON is read first; a new export is run only when none is found.
        newestExportDir()?.let { dir ->
            val jsonFile = File(dir, "inspection-export-v1.json")
            if (jsonFile.isFile) return jsonFile.readText()
        }
        // Called from syncNow inside withContext(ioDispatcher). A thrown exception becomes
        // IoError, and the function returns null.
        val outcome = try {
            exportInspection()
        } catch (e: Throwable) {
            Outcome.Failure(FailureReason("IoError", e.message))
        }
        return when (outcome) {
            is Outcome.Ok -> {
                // The file is looked up under the outputDir reported by the export, not through
                // another directory scan.
                val jsonFile = File(outcome.value.outputDir, "inspection-export-v1.json")
                if (jsonFile.isFile) jsonFile.readText() else null
            }

            is Outcome.Failure -> null
        }
    }

    /** 在导出/报告根目录各自扫描：跳过最新一项，其余作为可清理候选。 */
    private fun scanCleanup(): List<CleanupItem> {
        // Export candidates are listed before report candidates.
        val exportItems = staleItems(exportsDir)
        val reportItems = staleItems(reportsDir)
        return exportItems + reportItems
    }

    /** 目录下按最新时间排序，跳过首项（最新），其余为陈旧候选。 */
    private fun staleItems(root: File): List<CleanupItem> {
        // Only direct children are considered, files and directories alike. The newest entry per
        // root is always kept.
        val entries = root.listFiles()?.toList().orEmpty()
        // With zero or one entry, nothing counts as stale.
        if (entries.size <= 1) return emptyList()
        val sorted = entries.sortedWith(
            compareByDescending<File> { it.lastModified() }.thenByDescending { it.name },
        )
        // drop(1) skips the newest entry. Three entries give two candidates.
        return sorted.drop(1).map {
            CleanupItem(
                path = it.absolutePath,
                displayName = if (it.isDirectory) "${it.name}/" else it.name,
                sizeBytes = sizeOf(it),
                isDirectory = it.isDirectory,
            )
        }
    }

    // Counts every regular file at any depth under dir and sums their lengths; directories
    // themselves add nothing.
    private fun dirStats(dir: File): DirStats {
        var count = 0
        var size = 0L
        dir.walkTopDown().forEach { file ->
            if (file.isFile) {
                count++
                size += file.length()
            }
        }
        return DirStats(fileCount = count, sizeBytes = size)
    }

    // A directory's size is the sum of all regular files beneath it, while a file's size is its
    // own length.
    private fun sizeOf(node: File): Long =
        if (node.isDirectory) node.walkTopDown().filter { it.isFile }.sumOf { it.length() } else node.length()

    /** 失败码为 NetworkError 或 Timeout 时视为离线。 */
    private fun isOffline(reason: FailureReason): Boolean =
        reason.code == "NetworkError" || reason.code == "Timeout"

    /** 失败原因转为提示文案。 */
    private fun readableFailure(reason: FailureReason): String {
        // A blank detail is treated as absent.
        val detail = reason.detail?.takeIf { it.isNotBlank() }
        // Known codes get fixed text. For any other code, "Foo" without detail gives "同步失败（Foo）",
        // and with detail "x" gives "同步失败：x". The default oneClickSync fails with InvalidConfig,
        // so it shows "配置无效".
        return when (reason.code) {
            "AuthFailed" -> "鉴权失败（token 无效或无权限）"
            "Rejected" -> "被服务器拒绝" + (detail?.let { "：$it" }.orEmpty())
            "NetworkError" -> "网络异常" + (detail?.let { "：$it" }.orEmpty())
            "Timeout" -> "请求超时" + (detail?.let { "：$it" }.orEmpty())
            "InvalidConfig" -> "配置无效" + (detail?.let { "：$it" }.orEmpty())
            "MalformedResponse" -> "服务器响应非法" + (detail?.let { "：$it" }.orEmpty())
            else -> "同步失败" + (detail?.let { "：$it" }.orEmpty().ifEmpty { "（${reason.code}）" })
        }
    }
}
