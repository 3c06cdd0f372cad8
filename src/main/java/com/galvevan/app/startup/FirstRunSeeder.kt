/*
 * Seeds a fresh install once. seedIfNeeded runs runSeed on the IO dispatcher, times it, and logs
 * one summary line. runSeed checks the marker file, then the repository counts, and only then
 * reads and imports the asset JSON. The marker file is the only state carried between launches,
 * and it is written only after a successful import.
 */
package com.galvevan.app.startup

import android.util.Log

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.StandardRepository
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 首装种子：只在台账、标准、区域仓储全空时灌入种子数据，导入成功后标记落盘。
 *
 * 种子数据来自 [ImportFullExchangeUseCase]（由 [AssetReader] 读取的 JSON），本类只负责何时灌 + 标记。
 *
 * 判定（[shouldSeed]）：标记缺失 && 台账 && 标准 && 区域仓储全空 → 灌；否则跳过。
 * [seedIfNeeded] 在 [Dispatchers.IO] 上执行，出错时返回 [Status.FAILED]。
 */
class FirstRunSeeder(
    private val importFullExchange: ImportFullExchangeUseCase,
    private val assetReader: AssetReader,
    private val ledgerRepository: LedgerRepository,
    private val standardRepository: StandardRepository,
    private val areaRepository: AreaRepository,
    filesDir: File,
    private val logger: (String) -> Unit = { msg -> Log.i(TAG, msg) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val markerFile = File(filesDir, MARKER_NAME)

    // ALREADY_SEEDED and HAS_DATA both mean seeding was skipped. Only IMPORTED writes the marker,
    // so a FAILED run is attempted again on the next launch.
    enum class Status { ALREADY_SEEDED, HAS_DATA, IMPORTED, FAILED }

    data class Report(
        val status: Status,
        val ledgerCount: Int = 0,
        val standardCount: Int = 0,
        val areaCount: Int = 0,
        val segmentCount: Int = 0,
        val durationMs: Long = 0,
        val error: String? = null,
    )

    suspend fun seedIfNeeded(): Report {
        val startedAt = clock()
        val report = try {
            withContext(Dispatchers.IO) {
                runSeed()
            }
        } catch (e: Throwable) {
            // A thrown exception becomes a FAILED report with zero counts. When the exception has
            // no message, its simple class name is used instead.
            Report(Status.FAILED, error = e.message ?: e.javaClass.simpleName)
        }.copy(durationMs = (clock() - startedAt).coerceAtLeast(0))
        logger(
            "first-run seed: status=${report.status} ledger=${report.ledgerCount} " +
                "standards=${report.standardCount} areas=${report.areaCount} segments=${report.segmentCount} " +
                "durationMs=${report.durationMs}" +
                (report.error?.let { " error=$it" } ?: ""),
        )
        return report
    }

    private suspend fun runSeed(): Report {
        // The marker is checked first, so an already seeded install never queries the three
        // repositories.
        if (markerFile.isFile) return Report(Status.ALREADY_SEEDED)

        val ledgerCount = ledgerRepository.list().size
        val standardCount = standardRepository.list().size
        val areaCount = areaRepository.list().size
        // markerExists is passed as false because an existing marker has already returned above.
        // Any count above zero, for example one area, gives HAS_DATA.
        if (!shouldSeed(markerExists = false, ledgerCount, standardCount, areaCount)) {
            return Report(Status.HAS_DATA, ledgerCount = ledgerCount, standardCount = standardCount, areaCount = areaCount)
        }

        val json = assetReader.read()
        return when (val result = importFullExchange.import(json)) {
            is Outcome.Ok -> {
                writeMarker()
                Report(
                    status = Status.IMPORTED,
                    ledgerCount = result.value.ledgerCount,
                    standardCount = result.value.standardCount,
                    areaCount = areaCount,
                    segmentCount = result.value.segmentCount,
                )
            }
            is Outcome.Failure -> Report(
                status = Status.FAILED,
                ledgerCount = ledgerCount,
                standardCount = standardCount,
                areaCount = areaCount,
                error = "${result.reason.code}${result.reason.detail?.let { "（$it）" } ?: ""}",
            )
        }
    }

    private fun writeMarker() {
        // Creates the files directory if it is absent, so writeText does not fail on a missing
        // parent.
        markerFile.parentFile?.mkdirs()
        // Records a format version and the injected clock's time. runSeed only tests whether the
        // file exists and never reads its content.
        markerFile.writeText("""{"version":1,"seededAt":${clock()}}""")
    }

    /** 纯判定：无标记 && 三仓储全空 → 才灌。 */
    fun shouldSeed(markerExists: Boolean, ledgerCount: Int, standardCount: Int, areaCount: Int): Boolean =
        !markerExists && ledgerCount <= 0 && standardCount <= 0 && areaCount <= 0

    companion object {
        private const val TAG = "FirstRunSeed"
        const val ASSET_FULL_EXCHANGE = "exchange/pipeline-full-v2.json"
        /**
         * Changing this name makes existing installs look unseeded, but they reseed only if all
         * three repositories are empty.
         */
        const val MARKER_NAME = "seed-full-v1.done"
    }
}
