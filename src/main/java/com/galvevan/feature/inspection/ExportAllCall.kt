/*
 * Runs the view model's export use case and returns its result as is.
 */
package com.galvevan.feature.inspection

internal suspend fun exportAllResult(model: InspectionViewModel) =
    model.exportInspectionUseCase.export()
