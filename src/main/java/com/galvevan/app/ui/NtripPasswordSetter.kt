/*
 * Wraps a RtkConfigViewModel as a String-to-Unit function whose calls go straight to
 * setNtripPassword, with the method name and JVM signature describing that target.
 */
package com.galvevan.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class NtripPasswordSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        RtkConfigViewModel::class.java,
        "setNtripPassword",
        "setNtripPassword(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {
    /**
     * The receiver is held as a plain object by FunctionReferenceImpl, so it is cast back before
     * each call.
     */
    override fun invoke(p1: String) = (receiver as RtkConfigViewModel).setNtripPassword(p1)
}
