/*
 * Forwards raw String input to setGgaIntervalMs on the bound RtkConfigViewModel, so the interval
 * reaches the view model as unparsed text, as its signature shows.
 */
package com.galvevan.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class GgaIntervalSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        RtkConfigViewModel::class.java,
        "setGgaIntervalMs",
        "setGgaIntervalMs(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as RtkConfigViewModel).setGgaIntervalMs(p1)
}
