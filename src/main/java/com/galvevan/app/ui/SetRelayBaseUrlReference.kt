/*
 * Function object that forwards each entered string to setRelayBaseUrl on the receiver, cast to
 * RtkConfigViewModel at every call.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetRelayBaseUrlReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setRelayBaseUrl", "setRelayBaseUrl(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setRelayBaseUrl(p0)
}
