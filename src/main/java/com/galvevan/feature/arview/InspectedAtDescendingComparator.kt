/*
 * Orders inspection points by inspectedAt, newest first, by passing b before a to compareValues.
 */
package com.galvevan.feature.arview

import com.galvevan.core.domain.entity.InspectionPoint

class InspectedAtDescendingComparator : Comparator<InspectionPoint> {
    override fun compare(a: InspectionPoint, b: InspectionPoint): Int {
        return compareValues(b.inspectedAt, a.inspectedAt)
    }
}
