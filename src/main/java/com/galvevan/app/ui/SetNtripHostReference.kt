/*
 * Turns the view model's setNtripHost into a (String) -> Unit, casting the stored receiver on
 * every invoke.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetNtripHostReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setNtripHost", "setNtripHost(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setNtripHost(p0)
}
