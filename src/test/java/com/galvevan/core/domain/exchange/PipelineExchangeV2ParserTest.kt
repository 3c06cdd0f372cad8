/*
 * Tests the v2 exchange parser. It checks that a document with unknown keys is accepted, that an
 * absent list section differs from an empty one, and that each kind of bad input yields its own
 * failure code.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PipelineExchangeV2ParserTest {
    /**
     * Returns null for an Ok outcome, so a wrongly accepted document shows up as a null code.
     */
    private fun code(o: Outcome<*>): String? = (o as? Outcome.Failure)?.reason?.code

    @Test
    fun parsesADocumentAndKeepsAbsentSectionsApartFromEmptyOnes() {
        // The unknown top-level key "extra" does not stop parsing.
        val r = PipelineExchangeV2Parser().parse(
            """{"format":"pipeline-exchange-v2","version":2,"extra":1,
               "nodes":[{"name":"J1","area":"北区","kind":"valve","x":1500,"y":-2500,"elevation":1200}],
               "segments":[{"name":"S1","area":"北区","medium":"water","polyline":[[0,0],[1000,0]],"diameter":300}]}""",
        )
        val doc = (r as Outcome.Ok).value
        assertEquals(1500L, doc.nodes.single().x)
        assertEquals(listOf(listOf(0L, 0L), listOf(1000L, 0L)), doc.segments.single().polyline)
        // An absent areas section reads as an empty list, while an absent ledger section stays
        // null.
        assertEquals(emptyList<Any>(), doc.areas)
        assertNull(doc.ledger)
    }

    @Test
    fun rejectsEachBadDocumentWithItsOwnCode() {
        val p = PipelineExchangeV2Parser()
        // Malformed JSON gives ParseError. A wrong format string gives InvalidFormat, even when
        // the version is 2.
        assertEquals("ParseError", code(p.parse("{not json")))
        assertEquals("InvalidFormat", code(p.parse("""{"format":"pipeline-exchange-v1","version":2,"areas":[{"name":"A"}]}""")))
        // A version other than 2 is rejected, even when the format string is right.
        assertEquals("UnsupportedVersion", code(p.parse("""{"format":"pipeline-exchange-v2","version":3,"areas":[{"name":"A"}]}""")))
        // A document whose only section is an empty ledger counts as EmptyDocument.
        assertEquals("EmptyDocument", code(p.parse("""{"format":"pipeline-exchange-v2","version":2,"ledger":[]}""")))
        // The v1 parser rejects version 2 with UnsupportedVersion even though the format string is
        // v1.
        assertEquals("UnsupportedVersion", code(PipelineExchangeParser().parse("""{"format":"pipeline-exchange-v1","version":2}""")))
    }
}
