/*
 * Gathers one refresh snapshot from the view model: item counts from the inspection and attachment
 * repositories, cleanup candidates, stats for the export and report directories, latest export
 * info and the pending sync count. Each value is read in turn on every call to load, and nothing
 * is cached between calls.
 */
package com.galvevan.feature.inspection

internal class RefreshSnapshotLoader(
    private val model: DataManagementViewModel,
) {
    suspend fun load(): DataManagementViewModel.RefreshSnapshot {
        // Any repository failure falls back to an overview with default counts.
        val overview =
            runCatching {
                DataManagementViewModel.Overview(
                    taskCount = model.inspectionRepository.allTasks().size,
                    pointCount = model.inspectionRepository.allPoints().size,
                    defectCount = model.inspectionRepository.allDefects().size,
                    attachmentCount = model.attachmentRepository.all().size,
                )
            }.getOrElse {
                DataManagementViewModel.Overview()
            }
        // Only the pending sync count has its own guard, where a failing provider yields 0. A
        // throw from scanCleanup, dirStats or latestExportInfo leaves load.
        return DataManagementViewModel.RefreshSnapshot(
            overview = overview,
            cleanupItems = model.scanCleanup(),
            exportStats = model.dirStats(model.exportsDir),
            reportStats = model.dirStats(model.reportsDir),
            latestExport = model.latestExportInfo(),
            pendingSyncCount = runCatching { model.pendingSyncCountProvider() }.getOrDefault(0),
        )
    }
}
