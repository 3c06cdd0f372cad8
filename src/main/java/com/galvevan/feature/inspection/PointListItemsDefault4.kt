/*
 * Renders one inspection row of a lazy list as a clickable card, taking the row at the given index
 * from items. The header line shows the formatted inspection time beside the linked segment or
 * node name. An optional note comes next, then one summary line with plan coordinates, defect and
 * photo counts and a shortened id. A click hands the row to onSelect.
 */
package com.galvevan.feature.inspection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.theme.asNumeric

/**
 * One SimpleDateFormat instance formats the time on every card, so its pattern and time zone
 * decide the header text for all rows.
 */
internal class PointListItemsDefault4(
    private val items: kotlin.collections.List<com.galvevan.feature.inspection.InspectionViewModel.Row>,
    private val onSelect: (com.galvevan.feature.inspection.InspectionViewModel.Row) -> kotlin.Unit,
    private val timeFormat: java.text.SimpleDateFormat
) {
    /**
     * index must lie within items, or the lookup on the first line throws.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(
            scope: androidx.compose.foundation.lazy.LazyItemScope,
            index: kotlin.Int,
    ): kotlin.Unit {
        val row = items[index]
        // The click lambda is remembered per onSelect and row pair, so recomposition reuses it
        // until either of them changes.
        androidx.compose.material3.Card(
            onClick = androidx.compose.runtime.remember(onSelect, row) { { onSelect(row) } },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier.padding(12.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = androidx.compose.ui.Alignment.Top,
                ) {
                    // inspectedAt goes into java.util.Date, so it is read as milliseconds since
                    // the epoch.
                    androidx.compose.material3.Text(
                        text = timeFormat.format(java.util.Date(row.point.inspectedAt)),
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        fontFamily = com.galvevan.core.ui.theme.AppTypographyDefaults.numericFontFamily,
                    )
                    // The segment name comes first and the node name second; the fixed fallback
                    // label shows only when both are null.
                    androidx.compose.material3.Text(
                        text = row.segmentName ?: row.nodeName ?: "未关联管线对象",
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    )
                }
                // A null, empty or whitespace-only note becomes null, so neither the spacer nor
                // the note text is drawn and the summary spacer follows the header directly.
                val noteText = row.point.note?.takeIf(String::isNotBlank)
                if (noteText != null) {
                    androidx.compose.foundation.layout.Spacer(
                        modifier = androidx.compose.ui.Modifier.height(4.dp),
                    )
                    androidx.compose.material3.Text(
                        text = noteText,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                    )
                }
                androidx.compose.foundation.layout.Spacer(
                    modifier = androidx.compose.ui.Modifier.height(4.dp),
                )
                val coordinateText = buildString {
                    // Coordinates print only when both values are present; for example, 120 and 45
                    // give "(120, 45) mm", while a single missing value selects the alternative
                    // label.
                    if (row.point.planXmm != null && row.point.planYmm != null) {
                        append("图纸坐标 (").append(row.point.planXmm).append(", ").append(row.point.planYmm)
                            .append(") mm")
                    } else {
                        append("图纸坐标未对齐")
                    }
                    // The counts and id suffix are appended in both coordinate cases, each after a
                    // middle-dot separator.
                    append(" · 缺陷 ").append(row.defectCount)
                    append(" · 照片 ").append(row.attachmentCount)
                    // take(8) keeps the first eight characters of the id, or the whole id if it is
                    // shorter.
                    append(" · 编号 ").append(row.point.id.take(8))
                }
                androidx.compose.material3.Text(
                    text = coordinateText,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall.asNumeric(),
                )
            }
        }
    }
}
