/*
 * Parses the shipped v2 seed asset and checks its section sizes and the cross-references between
 * sections: segment names resolve to ledger ids, inspections to ledger rows, and the single
 * junction to a known segment and node.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FullExchangeSeedAssetTest {
    @Test
    fun shippedSeedParsesAndItsRecordsReferToEachOther() {
        val text = File("src/main/assets/exchange/pipeline-full-v2.json").readText()
        val ex = (PipelineExchangeV2Parser().parse(text) as Outcome.Ok).value
        // The expected counts are, in order, nodes, segments, ledger, inspections, standards and
        // junctions. The optional sections are nullable, so each !! also asserts that the section
        // is present.
        assertEquals(listOf(5, 3, 4, 2, 2, 1), listOf(ex.nodes.size, ex.segments.size, ex.ledger!!.size,
            ex.inspections!!.size, ex.standards!!.size, ex.junctions!!.size))
        val ledgerIds = ex.ledger!!.map { it.id }.toSet()
        // All ledger rows belong to the same single circuit.
        assertEquals(setOf("172虎尾线路"), ex.ledger!!.map { it.circuit }.toSet())
        // Cable segments name their ledger row (CBL-<id>); inspections and junctions point at known records.
        ex.segments.forEach { assertTrue(it.name, RouteMenuBuilder.ledgerIdFromSegmentName(it.name) in ledgerIds) }
        ex.inspections!!.forEach { assertTrue(it.id, it.ledgerId in ledgerIds) }
        // single() fails if there are zero or several junctions, and the host must be a segment
        // name while the node must be a node name.
        val junction = ex.junctions!!.single()
        assertTrue(junction.host in ex.segments.map { it.name } && junction.node in ex.nodes.map { it.name })
    }
}
