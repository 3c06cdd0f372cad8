/*
 * Adapts a RtkConfigViewModel into a one-argument String function that forwards each value it
 * receives to the view model's setNtripUser.
 */
package com.galvevan.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class NtripUserSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setNtripUser", "setNtripUser(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as RtkConfigViewModel).setNtripUser(p1)
}
