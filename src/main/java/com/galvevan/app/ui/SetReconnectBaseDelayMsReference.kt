/*
 * Wraps a receiver as a (String) -> Unit that casts it to RtkConfigViewModel and forwards the raw
 * text to setReconnectBaseDelayMs.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetReconnectBaseDelayMsReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setReconnectBaseDelayMs", "setReconnectBaseDelayMs(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setReconnectBaseDelayMs(p0)
}
