/*
 * Builds a ledger topology from four rows and checks that RoutePlanner follows the cable-path
 * chain of circuit L1. It also checks that unknown or unreachable goals give a NoRoute reason, and
 * that a free start point snaps to the nearby node.
 */
package com.galvevan.core.domain.navigation

import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.topology.buildLedgerTopology
import org.junit.Assert.assertEquals
import org.junit.Test

class RoutePlannerTest {
    /**
     * Each cablePath "A-B" links the named rows. Row 4 sits in circuit L2 and has no path, so it
     * is left unlinked.
     */
    private val topo = buildLedgerTopology(
        listOf(
            LedgerDevice(id = "1", circuit = "L1", seq = 1, name = "甲站", cablePath = "甲站-乙箱", lat = 35.580, lon = 109.25),
            LedgerDevice(id = "2", circuit = "L1", seq = 2, name = "乙箱", cablePath = "乙箱-丙箱", lat = 35.581, lon = 109.25),
            LedgerDevice(id = "3", circuit = "L1", seq = 3, name = "丙箱", cablePath = null, lat = 35.582, lon = 109.251),
            LedgerDevice(id = "4", circuit = "L2", seq = 4, name = "丁站", cablePath = null, lat = 35.59, lon = 109.26),
        ),
    )
    private val planner = RoutePlanner.from(topo)

    @Test
    fun planFollowsTheCableChainAndSumsItsLegs() {
        // The start is a node id of the form circuit::name, while the goal is looked up by name.
        val plan = planner.plan("L1::甲站", RouteGoal.ByName("丙箱")) as RoutePlan
        assertEquals(listOf("甲站", "乙箱", "丙箱"), plan.waypoints.map { it.name })
        assertEquals(2, plan.segmentLengthsM.size)
        // The total is the sum of the legs, one leg per pair of consecutive waypoints.
        assertEquals(plan.segmentLengthsM.sum(), plan.totalLengthM, 1e-9)
        // The first leg spans 0.001° of latitude, about 111 m, with a 2 m tolerance.
        assertEquals(111.0, plan.segmentLengthsM[0], 2.0)
    }

    @Test
    fun unresolvedOrDisconnectedGoalsGiveTheirReason() {
        // A name that matches no node gives UNRESOLVED_GOAL.
        assertEquals(NoRouteReason.UNRESOLVED_GOAL, (planner.plan("L1::甲站", RouteGoal.ByName("无此处")) as NoRoute).reason)
        // The goal exists but shares no edge chain with the start, which gives NOT_CONNECTED.
        assertEquals(NoRouteReason.NOT_CONNECTED, (planner.plan("L1::甲站", RouteGoal.ByName("丁站")) as NoRoute).reason)
        // A free start point just beyond the first node snaps to that node and plans from there.
        val start = planner.graph.node("L1::甲站")!!.position!!
        val plan = planner.planFrom(NavPoint(start.xM, start.zM + 5.0), RouteGoal.ByName("丙箱")) as RoutePlan
        assertEquals(listOf("甲站", "乙箱", "丙箱"), plan.waypoints.map { it.name })
    }
}
