package com.galvevan.feature.inspection

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.usecase.ExportSummary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// 导出过程中的异常（取消除外）统一转为 IoError 失败结论。
private fun ExportInspectionResult(
    model: DataManagementViewModel,
): suspend CoroutineScope.() -> Outcome<ExportSummary> = {
    runCatching { model.exportInspection() }
        .getOrElse { e ->
            if (e is CancellationException) throw e
            Outcome.Failure(FailureReason("IoError", e.message))
        }
}
