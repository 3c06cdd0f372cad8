/*
 * Declares the sync operations as suspend calls that return Outcome. Master data comes back as a
 * raw string, and inspection and modeling JSON are pushed out. An implementation that does not
 * override the two NTRIP methods gets a Failure with code "NotImplemented".
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome

/**
 * MVP 同步客户端。
 *
 * - `pullMasterData` — 拉主数据
 * - `pushInspections` — 推巡检记录
 * - `pushModelingChanges` — 推建模快照
 *
 * CORS 扩展：
 * - `pullNtripConfig` — 拉账号维度的 NTRIP 配置
 * - `pushNtripConfig` — 写账号维度的 NTRIP 配置
 *
 * 两条 CORS 方法都有默认实现，返回 NotImplemented 的 [FailureReason]。
 */
interface SyncClient {
    suspend fun pullMasterData(): Outcome<String>
    suspend fun pushInspections(exportJson: String): Outcome<SyncResult>
    suspend fun pushModelingChanges(documentJson: String): Outcome<SyncResult>

    /** CORS: 拉账号维度的 NTRIP 配置。默认走 NotImplemented。 */
    suspend fun pullNtripConfig(): Outcome<NtripConfigDto?> =
        Outcome.Failure(FailureReason("NotImplemented", "未实现 CORS 账号下行"))

    /** CORS: 写账号维度的 NTRIP 配置。默认走 NotImplemented。 */
    suspend fun pushNtripConfig(config: NtripConfigDto): Outcome<Unit> =
        Outcome.Failure(FailureReason("NotImplemented", "未实现 CORS 账号上行"))
}
