/*
 * Sorts section pipes so the deepest comes first.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.SectionPipe

/** 按 depthM 从大到小。 */
internal class PipeDepthDescendingComparator : Comparator<SectionPipe> {
    /**
     * Swapping the arguments inverts compareValues, so a depth of 3.5 sorts before 2.0.
     */
    override fun compare(a: SectionPipe, b: SectionPipe): Int = compareValues(b.depthM, a.depthM)
}
