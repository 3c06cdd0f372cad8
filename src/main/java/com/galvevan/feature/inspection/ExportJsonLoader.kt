/*
 * Suspendable wrapper around the view model's latest export JSON text, passing null through.
 */
package com.galvevan.feature.inspection

internal class ExportJsonLoader(
    private val model: DataManagementViewModel,
) {
    suspend fun load(): String? = model.latestExportJsonText()
}
