/*
 * Builds a coroutine block that deletes each target path recursively, adding successes to the
 * caller's shared removed and freed counters.
 */
package com.galvevan.feature.inspection

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

// 删除每项独立成败：成功才计入释放量与删除数；失败不阻断其余项。
private fun CleanupSelectedAction(
    targets: List<DataManagementViewModel.CleanupItem>,
    removed: Ref.IntRef,
    freed: Ref.LongRef,
): suspend CoroutineScope.() -> Unit = {
    for (target in targets) {
        // A false result counts nothing and the loop continues.
        if (File(target.path).deleteRecursively()) {
            removed.element++
            freed.element += target.sizeBytes
        }
    }
}
