/*
 * Fetches every pipeline segment from the view model's repository in one suspend call, with no
 * filtering.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.entity.PipelineSegment

private class SegmentLoader(
    private val vm: PreviewViewModel,
) {
    suspend fun load(): List<PipelineSegment> = vm.pipelineRepository.allSegments()
}
