/*
 * Wraps an edit session as a no-argument callback that stops it.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.PreviewEditSession

private class StopEditSessionRef(
    private val session: PreviewEditSession,
) : () -> Unit {
    override fun invoke() {
        session.stop()
    }
}
