/*
 * Turns an RTK transport's text lines and connection state into observed link state, fix and
 * satellite status. start opens the transport, resets the state machine and launches two
 * collectors on an IO scope. One collector parses each line and feeds it to the machine with its
 * receive time. The other maps transport drops and reconnects onto the link state. After every
 * change, publish copies the machine's values into the three flows.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RtkConfig
import com.galvevan.core.rtk.api.RtkFix
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.RtkSource
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.SatelliteStatus
import com.galvevan.core.rtk.api.TransportState
import com.galvevan.core.rtk.parse.RtkLineParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [RtkSource] 默认实现。
 *
 * 组合：
 *  - [transport]：传输层；
 *  - [RtkLineParser]：行级解析；
 *  - [RtkStateMachine]：状态机。
 *
 * 线程模型：
 *  - [start] 打开 [transport] 后，在内部 [scope] 分别启动对
 *    transport.lines 与 transport.state 的收集；
 *  - 解析和状态机转移都在 IO dispatcher；
 *  - [stop] 取消 [scope] 并关闭 [transport]。
 *
 * [singleAntenna] 透传给 [RtkStateMachine]。
 */
class DefaultRtkSource(
    private val transport: RtkTransport,
    private val singleAntenna: Boolean = false,
) : RtkSource {

    private val machine = RtkStateMachine(singleAntenna = singleAntenna)

    private val _linkState = MutableStateFlow(RtkLinkState.SEARCHING)
    override val linkState: StateFlow<RtkLinkState> = _linkState

    private val _fix = MutableStateFlow<RtkFix?>(null)
    override val fix: StateFlow<RtkFix?> = _fix

    private val _satellites = MutableStateFlow<SatelliteStatus?>(null)
    override val satellites: StateFlow<SatelliteStatus?> = _satellites

    private var scope: CoroutineScope? = null
    private var linesJob: Job? = null
    private var stateJob: Job? = null

    override suspend fun start(config: RtkConfig): Outcome<Unit> {
        val openResult = transport.open(config.transport)
        // If opening fails, nothing is launched and the machine keeps its previous state.
        if (openResult is Outcome.Failure) return openResult

        // The reset happens only after a successful open, so a restart begins from a fresh machine
        // rather than the last session's fix.
        machine.reset()
        // SupervisorJob keeps a failure in one collector from cancelling the other.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s

        linesJob = s.launch {
            transport.lines.collect { line ->
                val event = RtkLineParser.parse(line.text)
                synchronized(machine) {
                    machine.accept(event, line.receivedAtMs)
                    publish()
                }
            }
        }
        stateJob = s.launch {
            transport.state.collect { ts ->
                when (ts) {
                    // Reconnecting or error marks the link lost at once, without waiting for
                    // parsed lines.
                    TransportState.RECONNECTING,
                    TransportState.ERROR,
                    -> {
                        synchronized(machine) {
                            machine.markLinkLost()
                            publish()
                        }
                    }
                    TransportState.OPEN -> {
                        // Only a recovery from LOST returns the machine to searching; OPEN while
                        // searching or fixed leaves it unchanged.
                        synchronized(machine) {
                            if (machine.linkState == RtkLinkState.LOST) {
                                machine.markSearching()
                                publish()
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
        // Publishing once up front exposes the reset state before any line arrives.
        synchronized(machine) { publish() }
        return Outcome.Ok(Unit)
    }

    override suspend fun stop() {
        linesJob?.cancel()
        stateJob?.cancel()
        scope?.cancel()
        scope = null
        linesJob = null
        stateJob = null
        // 在 IO 线程关闭 transport
        withContext(Dispatchers.IO) { transport.close() }
    }

    /**
     * Either collector calls this after every change to the machine.
     */
    private fun publish() {
        _linkState.value = machine.linkState
        _fix.value = machine.fix
        _satellites.value = machine.satellites
    }
}
