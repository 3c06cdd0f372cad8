/*
 * Wraps ModelingViewModel.cancelConnect as a zero-argument Function0 bound to one ViewModel, so it
 * can be passed as a plain callback. Calling invoke runs cancelConnect on that instance.
 */
package com.galvevan.feature.modeling

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// 指向 ModelingViewModel.cancelConnect 的函数引用。
@Suppress("FunctionName")
internal class CancelConnectRef(
    viewModel: ModelingViewModel,
) : FunctionReferenceImpl(0, viewModel, ModelingViewModel::class.java, "cancelConnect", "cancelConnect()V", 0),
    Function0<Any?> {
    override fun invoke() {
        cancel()
    }

    /**
     * The cast works because receiver is the viewModel given to the constructor.
     */
    @Suppress("UnusedPrivateMember")
    private fun cancel() = (receiver as ModelingViewModel).cancelConnect()
}
