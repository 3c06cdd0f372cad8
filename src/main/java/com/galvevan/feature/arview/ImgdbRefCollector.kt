/*
 * Sets the marker-library status text from the ImgdbRef, and a null reference gives the not-loaded
 * message.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.ImgdbRef
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ImgdbRefCollector(
    private val viewModel: ArViewModel,
) : FlowCollector<ImgdbRef?> {

    override suspend fun emit(value: ImgdbRef?) {
        viewModel._ui.update {
            it.copy(
                imgdbText = if (value != null) {
                    "标记库已装载：${value.markerCount} 个标记（${value.file.substringAfterLast('/')}）"
                } else {
                    "标记库未装载（注册文件/标记图缺失时可用手动兜底）"
                },
            )
        }
    }
}
