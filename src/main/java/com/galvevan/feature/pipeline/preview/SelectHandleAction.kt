/*
 * Forwards a handle index to PreviewEditSession.selectHandle, passing a null index through as is.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.PreviewEditSession

private class SelectHandleAction(private val session: PreviewEditSession) : (Int?) -> Unit {
    override fun invoke(index: Int?) = session.selectHandle(index)
}
