/*
 * Adapts the view model's setCorrectionMode to a one-argument function: invoke casts the stored
 * receiver to RtkConfigViewModel and passes the chosen mode through.
 */
package com.galvevan.app.ui

import com.galvevan.core.device.RtkCorrectionMode
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetCorrectionModeReference(tmp0_rcvr: Any) : FunctionReferenceImpl(1, tmp0_rcvr, RtkConfigViewModel::class.java, "setCorrectionMode", "setCorrectionMode(Lcom/galvevan/core/device/RtkCorrectionMode;)V", 0), (RtkCorrectionMode) -> Unit {
	override fun invoke(p0: RtkCorrectionMode): Unit = (this.receiver as RtkConfigViewModel).setCorrectionMode(p0)
}
