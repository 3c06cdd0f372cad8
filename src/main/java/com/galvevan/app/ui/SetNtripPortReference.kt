/*
 * Passes the port text as a String, unparsed here, to setNtripPort on the receiver cast to
 * RtkConfigViewModel.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetNtripPortReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setNtripPort", "setNtripPort(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setNtripPort(p0)
}
