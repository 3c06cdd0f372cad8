/*
 * Resyncs local data from backend master data at app start and never throws; every outcome becomes
 * a Report that syncIfNeeded logs and returns. The flow is syncIfNeeded → runSync → handlePulled:
 * load the config (falling back to the default), validate it, throttle on the last sync time,
 * pull, then import unless the body's SHA-256 matches the last committed hash. A manual sync
 * shares that hash and the throttle time through rememberManualSyncContent, followed by
 * recordManualSyncSuccess. Settings and state-store failures are swallowed, so they can only cause
 * an extra import or an extra sync, never a crash.
 */
package com.galvevan.app.startup

import android.util.Log
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.DefaultSyncClient
import com.galvevan.core.data.sync.SyncClient
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncDefaults
import com.galvevan.core.data.sync.SyncSettingsStore
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 앱 시작 시 백엔드의 마스터 데이터를 받아 로컬 DB 를 재동기화한다.
 *
 * - suspend 로만 제공하며 실제 작업은 IO 디스패처에서 수행한다.
 * - 트리거 빈도 상한([shouldSync], 기본 [MIN_INTERVAL_MS]) 을 둔다.
 * - 실패해도 예외를 던지지 않고 [Report.status] 로 마무리한다.
 * - 설정이 없으면(저장된 설정도 [SyncDefaults.config] 도 없음) 조용히 스킵한다.
 */
class StartupBackendSync(
    private val settingsStore: SyncSettingsStore,
    private val importFullExchange: ImportFullExchangeUseCase,
    private val stateStore: StartupSyncStateStore,
    private val defaultConfig: SyncConfig? = SyncDefaults.config,
    private val syncClientFactory: (SyncConfig) -> SyncClient = { config -> DefaultSyncClient(config) },
    private val logger: (String) -> Unit = { message -> Log.i(TAG, message) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 동기화 한 번의 결과 요약. */
    data class Report(
        val status: Status,
        val bytes: Int = 0,
        val ledgerCount: Int = 0,
        val standardCount: Int = 0,
        val imported: Boolean = false,
        val durationMs: Long = 0,
        val reason: String? = null,
    )

    // OK covers both a real import and an unchanged body; check Report.imported to tell them
    // apart.
    enum class Status { OK, SKIPPED, FAILED }

    /**
     * 수동 sync 페이로드의 SHA-256. [rememberManualSyncContent] 가 기록하고
     * [recordManualSyncSuccess] 가 상태 저장소에 커밋한 뒤 비운다. [syncIfNeeded] 는 pull 본문
     * 해시가 커밋된 해시와 같으면 import 를 생략한다. 메모리에만 둔다.
     */
    @Volatile private var manualContentHash: String? = null

    /** 빈도 상한과 활성 여부를 함께 판정하는 순수 함수. */
    fun shouldSync(
        nowMs: Long,
        lastSyncMs: Long?,
        minIntervalMs: Long = MIN_INTERVAL_MS,
        enabled: Boolean = true,
    ): Boolean {
        if (!enabled) return false
        // A missing or non-positive timestamp counts as never synced, so the sync always runs.
        if (lastSyncMs == null || lastSyncMs <= 0) return true
        // 시계가 뒤로 가서 lastSyncMs > nowMs 이면 차이가 음수가 되어 스킵된다.
        return nowMs - lastSyncMs >= minIntervalMs
    }

    /** 수동 sync 의 페이로드 해시를 기억한다. */
    fun rememberManualSyncContent(text: String) {
        // Each call overwrites the previous hash, so only the last remembered payload gets
        // committed.
        manualContentHash = sha256Hex(text)
    }

    /**
     * 수동 sync 성공을 커밋한다: throttle 시각 + (기억해 둔 페이로드 해시). 다음
     * [syncIfNeeded] 가 같은 본문을 받으면 import 를 생략한다. 저장 실패는 삼킨다.
     */
    fun recordManualSyncSuccess() {
        val now = clock()
        runCatching { settingsStore.saveLastSyncAt(now) }
        // With no remembered payload, only the throttle time is saved. The hash is cleared even if
        // saving it fails.
        manualContentHash?.let { hash -> runCatching { stateStore.saveContentHash(hash) } }
        manualContentHash = null
    }

    /** 백그라운드 1회 수행. 동기화 중 발생한 예외는 FAILED 보고로 바꾼다. */
    suspend fun syncIfNeeded(): Report {
        val started = clock()
        // Exceptions thrown during the sync become a FAILED report, with the message or, if there
        // is none, the exception class name as the reason.
        val raw = runCatching {
            withContext(Dispatchers.IO) { runSync() }
        }.getOrElse { error ->
            Report(Status.FAILED, reason = error.message ?: error.javaClass.simpleName)
        }
        // Clamped so that a clock moving backwards gives 0 instead of a negative duration; for
        // example, started 1000 and ended 900 gives 0.
        val report = raw.copy(durationMs = (clock() - started).coerceAtLeast(0))
        logger(
            "startup sync: status=${report.status} bytes=${report.bytes} ledger=${report.ledgerCount} " +
                "standards=${report.standardCount} durationMs=${report.durationMs}" +
                (report.reason?.let { " reason=$it" } ?: ""),
        )
        return report
    }

    private suspend fun runSync(): Report {
        // A failed settings load is treated like a missing one and falls back to defaultConfig; if
        // both are null, the result is SKIPPED.
        val configured = runCatching { settingsStore.load() }.getOrNull() ?: defaultConfig
            ?: return Report(Status.SKIPPED, reason = "not-configured")
        val invalid = configured.validate()
        if (invalid != null) {
            return Report(Status.FAILED, reason = invalid.code)
        }

        val now = clock()
        val lastSyncAt = runCatching { settingsStore.loadLastSyncAt() }.getOrNull()
        // With the 6-hour default and lastSyncAt = 1000, a sync runs once now is 21,601,000 or
        // later; at 21,600,999 it is throttled.
        if (!shouldSync(nowMs = now, lastSyncMs = lastSyncAt, enabled = true)) {
            return Report(Status.SKIPPED, reason = "throttled")
        }

        val client = syncClientFactory(configured)
        // Failure reasons are the code plus ": detail" when a detail exists, so code "timeout"
        // with a null detail gives "timeout".
        return when (val pulled = client.pullMasterData()) {
            is Outcome.Ok -> handlePulled(pulled.value, now)
            is Outcome.Failure -> Report(
                Status.FAILED,
                reason = "${pulled.reason.code}${pulled.reason.detail?.let { ": $it" }.orEmpty()}",
            )
        }
    }

    private suspend fun handlePulled(text: String, now: Long): Report {
        // Counts UTF-8 bytes, not characters: "é" adds 2.
        val bytes = text.toByteArray(StandardCharsets.UTF_8).size
        val contentHash = sha256Hex(text)

        // 마지막으로 커밋한 페이로드와 본문이 같으면 import 를 생략하고 동기화 시각만 갱신한다.
        if (contentHash == runCatching { stateStore.loadContentHash() }.getOrNull()) {
            saveLastSync(now)
            return Report(Status.OK, bytes = bytes, imported = false)
        }

        return when (val imported = importFullExchange.`import`(text)) {
            is Outcome.Ok -> {
                // If saving the hash fails, the next identical pull imports again instead of
                // skipping.
                runCatching { stateStore.saveContentHash(contentHash) }
                saveLastSync(now)
                Report(
                    Status.OK,
                    bytes = bytes,
                    ledgerCount = imported.value.ledgerCount,
                    standardCount = imported.value.standardCount,
                    imported = true,
                )
            }
            is Outcome.Failure -> Report(
                Status.FAILED,
                bytes = bytes,
                reason = "${imported.reason.code}${imported.reason.detail?.let { ": $it" }.orEmpty()}",
            )
        }
    }

    private fun saveLastSync(now: Long) {
        // best-effort: 저장 실패는 삼킨다.
        runCatching { settingsStore.saveLastSyncAt(now) }
    }

    // On import failure, neither the hash nor the time is saved, so the next start retries without
    // being throttled.
    companion object {
        private const val TAG = "StartupSync"

        /** 자동 동기화 최소 간격(6시간). */
        const val MIN_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L

        /** UTF-8 본문의 소문자 hex SHA-256. */
        fun sha256Hex(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(StandardCharsets.UTF_8))
            val sb = StringBuilder(digest.size * 2)
            for (byte in digest) {
                // Masking turns the signed byte into 0..255; for example, -1 becomes 255, which is
                // written as "ff".
                val value = byte.toInt() and 0xFF
                // Writes the high nibble first, then the low one, so each byte becomes two
                // characters and the result is 64 characters long.
                sb.append("0123456789abcdef"[value shr 4])
                sb.append("0123456789abcdef"[value and 0x0F])
            }
            return sb.toString()
        }
    }
}
