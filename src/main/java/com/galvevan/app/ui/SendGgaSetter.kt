/*
 * Exposes setSendGga on a bound RtkConfigViewModel as a Boolean function that can be passed
 * wherever a Function1 is expected.
 */
package com.galvevan.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class SendGgaSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setSendGga", "setSendGga(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as RtkConfigViewModel).setSendGga(p1)
}
