/*
 * Adapts PreviewEditSession.redo into a no-argument function value bound to one session.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.PreviewEditSession

private class RedoAction(private val session: PreviewEditSession) : () -> Unit {
    override fun invoke() = session.redo()
}
