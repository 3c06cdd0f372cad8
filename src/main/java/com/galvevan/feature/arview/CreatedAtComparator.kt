/*
 * Orders defect records by createdAt in ascending order, oldest first, using compareValues on the
 * two values.
 */
package com.galvevan.feature.arview

import com.galvevan.core.domain.entity.DefectRecord

class CreatedAtComparator : Comparator<DefectRecord> {
    override fun compare(a: DefectRecord, b: DefectRecord): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
