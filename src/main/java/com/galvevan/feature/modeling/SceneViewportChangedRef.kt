/*
 * Wraps ModelingViewModel.onSceneViewportChanged as a two-Int Function2 bound to one ViewModel, so
 * 3D viewport size changes can be passed as a plain callback.
 */
package com.galvevan.feature.modeling

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

// 指向 ModelingViewModel.onSceneViewportChanged 的函数引用，把 3D 视口尺寸变化通知给 ViewModel。
@Suppress("FunctionName")
internal class SceneViewportChangedRef(
    viewModel: ModelingViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    ModelingViewModel::class.java,
    "onSceneViewportChanged",
    "onSceneViewportChanged(II)V",
    0,
),
    Function2<Int, Int, Any?> {
    /**
     * Width and height are passed on unchanged and in that order. The cast works because receiver
     * is the constructor's viewModel.
     */
    override fun invoke(
        width: Int,
        height: Int,
    ) {
        (receiver as ModelingViewModel).onSceneViewportChanged(width, height)
    }
}
