/*
 * Passes the string unchanged to setReconnectMaxDelayMs. A receiver other than RtkConfigViewModel
 * fails with ClassCastException on invoke.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetReconnectMaxDelayMsReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setReconnectMaxDelayMs", "setReconnectMaxDelayMs(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setReconnectMaxDelayMs(p0)
}
