/*
 * Callable wrapper bound to one RtkConfigViewModel receiver. invoke forwards the mount point
 * string to setNtripMountPoint.
 */
package com.galvevan.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetNtripMountPointReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setNtripMountPoint", "setNtripMountPoint(Ljava/lang/String;)V", 0), (String) -> Unit {
	override fun invoke(p0: String): Unit = (this.receiver as RtkConfigViewModel).setNtripMountPoint(p0)
}
