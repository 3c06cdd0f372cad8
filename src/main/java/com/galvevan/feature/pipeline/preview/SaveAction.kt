/*
 * Adapts PreviewEditSession.save into a no-argument function value bound to one session.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.PreviewEditSession

private class SaveAction(private val session: PreviewEditSession) : () -> Unit {
    override fun invoke() = session.save()
}
