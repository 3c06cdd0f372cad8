/*
 * Drives DefaultRtkSource through FakeTransport, whose state flow, line flow and open result the
 * test controls directly. One test checks that the link state goes from FIXED to LOST when the
 * transport reports RECONNECTING, and back to SEARCHING when it reports OPEN. The other checks
 * that a failed open on restart returns the transport's failure and leaves the earlier link state
 * alone.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RtkConfig
import com.galvevan.core.rtk.api.RtkLine
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.api.TransportEvent
import com.galvevan.core.rtk.api.TransportKind
import com.galvevan.core.rtk.api.TransportState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DefaultRtkSourceTest {
    /**
     * openResult is a var so a test can make the next open fail.
     */
    private class FakeTransport(var openResult: Outcome<Unit> = Outcome.Ok(Unit)) : RtkTransport {
        override val kind = TransportKind.USB_SERIAL
        override val state = MutableStateFlow(TransportState.OPEN)
        override val events = emptyFlow<TransportEvent>()
        /**
         * A MutableSharedFlow with no replay drops values emitted while nobody collects, so the
         * tests wait for a subscriber before emitting.
         */
        override val lines = MutableSharedFlow<RtkLine>()
        override suspend fun open(config: TransportConfig) = openResult
        override suspend fun write(bytes: ByteArray): Outcome<Unit> = Outcome.Ok(Unit)
        override suspend fun close() {}
    }

    /**
     * A GGA with quality 4, which RtkStateMachineTest shows mapping to FIXED.
     */
    private val fixed = "\$GNGGA,080000.00,3015.1234567,N,12010.7654321,E,4,24,0.6,12.345,M,7.0,M,1.0,0000*53"

    @Test
    fun reconnectingMarksTheLinkLostAndReopeningSearchesAgain() = runBlocking {
        val transport = FakeTransport()
        val source = DefaultRtkSource(transport)
        source.start(RtkConfig())
        // Suspends until the source has subscribed, so the emit at 400 is not lost.
        transport.lines.subscriptionCount.first { it > 0 }
        transport.lines.emit(RtkLine(fixed, 1_000))
        withTimeout(5_000) { source.linkState.first { it == RtkLinkState.FIXED } }
        transport.state.value = TransportState.RECONNECTING
        withTimeout(5_000) { source.linkState.first { it == RtkLinkState.LOST } }
        // Losing the link also clears the current fix.
        assertNull(source.fix.value)
        // Returning to OPEN must restart the search instead of staying LOST.
        transport.state.value = TransportState.OPEN
        withTimeout(5_000) { source.linkState.first { it == RtkLinkState.SEARCHING } }
        source.stop()
    }

    @Test
    fun aFailedOpenLeavesThePreviousSessionsState() = runBlocking {
        val transport = FakeTransport()
        val source = DefaultRtkSource(transport)
        source.start(RtkConfig())
        transport.lines.subscriptionCount.first { it > 0 }
        transport.lines.emit(RtkLine(fixed, 1_000))
        withTimeout(5_000) { source.linkState.first { it == RtkLinkState.FIXED } }
        source.stop()
        transport.openResult = Outcome.Failure(FailureReason("DeviceUnavailable"))
        // start hands back the transport's Failure as it is.
        assertEquals(transport.openResult, source.start(RtkConfig()))
        // The stopped session's FIXED state survives the failed start.
        assertEquals(RtkLinkState.FIXED, source.linkState.value)
    }
}
