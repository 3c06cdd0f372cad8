/*
 * Wraps ModelingViewModel.confirmConnect as a zero-argument Function0 bound to one ViewModel, so
 * it can be passed as a plain callback. Calling invoke runs confirmConnect on that instance.
 */
package com.galvevan.feature.modeling

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// 指向 ModelingViewModel.confirmConnect 的函数引用。
@Suppress("FunctionName")
internal class ConfirmConnectRef(
    viewModel: ModelingViewModel,
) : FunctionReferenceImpl(0, viewModel, ModelingViewModel::class.java, "confirmConnect", "confirmConnect()V", 0),
    Function0<Any?> {
    override fun invoke() {
        confirm()
    }

    /**
     * The cast works because receiver is the viewModel given to the constructor.
     */
    @Suppress("UnusedPrivateMember")
    private fun confirm() = (receiver as ModelingViewModel).confirmConnect()
}
