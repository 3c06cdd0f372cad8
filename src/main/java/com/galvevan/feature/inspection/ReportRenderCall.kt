/*
 * Renders a built report model into the target file, using the view model's attachment root.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.report.InspectionReportModel
import java.io.File

internal fun renderReport(
    model: InspectionViewModel,
    built: Outcome<InspectionReportModel>,
    target: File,
) = model.reportRenderer.render(
    (built as Outcome.Ok).value,
    model.attachmentRoot,
    target,
)
