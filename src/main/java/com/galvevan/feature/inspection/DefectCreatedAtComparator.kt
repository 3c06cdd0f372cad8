/*
 * Orders defect records by createdAt, oldest first.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.domain.entity.DefectRecord

internal class DefectCreatedAtComparator : Comparator<DefectRecord> {
    override fun compare(a: DefectRecord, b: DefectRecord): Int =
        compareValues(a.createdAt, b.createdAt)
}
