/*
 * Checks buildLedgerTopology: how cable paths become merged, undirected edges with their source
 * rows, and how node ids are formed. It also checks which quality flags problem rows raise, and
 * which device type a hub keeps when an earlier path names it first.
 */
package com.galvevan.core.domain.topology

import com.galvevan.core.domain.entity.LedgerDevice
import org.junit.Assert.assertEquals
import org.junit.Test

class LedgerTopologyBuilderTest {
    /**
     * seq is parsed from the id, and a longitude is only set when a latitude is given.
     */
    private fun row(id: String, name: String, path: String?, lat: Double? = null, circuit: String = "L1") =
        LedgerDevice(id = id, circuit = circuit, seq = id.toInt(), name = name, cablePath = path, lat = lat, lon = lat?.let { 109.25 })

    @Test
    fun cablePathsBecomeOneComponentOfMergedEdges() {
        // Rows 1 and 2 name the same pair in opposite orders. Row 3 joins its two names with 至.
        val topo = buildLedgerTopology(
            listOf(
                row("1", "甲站", "甲站-乙箱", 35.580),
                row("2", "乙箱", "乙箱-甲站", 35.581),
                row("3", "丙箱", "乙箱至丙箱", 35.582),
            ),
        )
        // Node ids are "circuit::name", listed in row order.
        assertEquals(listOf("L1::甲站", "L1::乙箱", "L1::丙箱"), topo.nodes.map { it.id })
        // 甲站-乙箱 and 乙箱-甲站 are one edge; 至 separates path parts too.
        assertEquals(2, topo.edges.size)
        // Every row has coordinates, so both edges can be drawn. The three nodes form one
        // component, and two segments count as reliable.
        assertEquals(listOf(2, 1, 2), listOf(topo.stats.drawableEdgeCount, topo.stats.componentCount, computeReliableSegments(topo).size))
        // The merged edge lists both rows that named it, in row order.
        assertEquals(listOf("1", "2"), topo.edges.first().recordIds)
    }

    @Test
    fun aRowWithoutPathIsAnIsolatedNodeAndASelfLoopIsFlagged() {
        // Row 1 has no path. Row 2's path names only the row's own device.
        val topo = buildLedgerTopology(listOf(row("1", "甲站", null), row("2", "乙箱", "乙箱")))
        assertEquals(2, topo.nodes.size)
        assertEquals(0, topo.edges.size)
        // Row 1 raises empty-path, and row 2 raises both single-endpoint-path and self-loop-path,
        // in this order.
        assertEquals(listOf("empty-path", "single-endpoint-path", "self-loop-path"), topo.qualityFlags.map { it.type })
    }

    @Test
    fun aSharedHubNamedInAnEarlierPathKeepsTheTypeOfItsOwnRow() {
        // The hub first appears inside row 1's path, then has its own row in circuit L2.
        val topo = buildLedgerTopology(listOf(row("1", "甲站", "35千伏康崖底变电站-甲站"), row("2", "35千伏康崖底变电站", null, circuit = "L2")))
        // The hub node's id is its bare name, with no circuit prefix.
        assertEquals("变电站", topo.nodes.single { it.id == "35千伏康崖底变电站" }.deviceType)
    }
}
