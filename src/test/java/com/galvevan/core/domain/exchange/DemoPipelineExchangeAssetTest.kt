/*
 * Parses the shipped v1 demo exchange asset and checks that it holds one area with 4 nodes and 3
 * segments, and that every segment polyline starts and ends on a node position.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.Outcome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DemoPipelineExchangeAssetTest {
    @Test
    fun shippedDemoParsesIntoTheAreaThePipelineScreenAnnounces() {
        // The path is relative to the module directory that the unit tests run from.
        val text = File("src/main/assets/demo-pipeline-exchange-v1.json").readText()
        val ex = (PipelineExchangeParser().parse(text) as Outcome.Ok).value
        // PipelineScreen: 「A 区综合管廊：4 个管点、3 段管线」
        assertEquals(listOf("A 区综合管廊"), ex.areas.map { it.name })
        assertEquals(4, ex.nodes.size)
        assertEquals(3, ex.segments.size)
        // Every segment runs between node positions of its own area.
        val nodeAt = ex.nodes.map { listOf(it.x, it.y) }.toSet()
        ex.segments.forEach { s ->
            assertEquals("A 区综合管廊", s.area)
            // The segment name is the assertion message, so a failure shows which segment has a
            // loose end.
            assertTrue(s.name, s.polyline.first() in nodeAt && s.polyline.last() in nodeAt)
        }
    }
}
