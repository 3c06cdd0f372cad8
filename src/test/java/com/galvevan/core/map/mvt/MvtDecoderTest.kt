/*
 * Checks MvtDecoder.decode against vector-tile bytes built by hand with the small protobuf writer
 * Pb, which emits varints, length-delimited fields, packed varint runs and little-endian fixed64
 * fields. The helpers zz and cmd encode geometry integers and command words the way the tile
 * format expects. One test builds a tile with two layers and checks layer order, extents, feature
 * geometry and typed tag values. The other cuts bytes off a valid tile and expects an
 * IllegalArgumentException.
 */
package com.galvevan.core.map.mvt

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MvtDecoderTest {
    /** Minimal protobuf writer for building tiles in tests. */
    private class Pb {
        val out = ByteArrayOutputStream()
        /**
         * Writes 7 bits per byte, lowest group first, and sets 0x80 on every byte but the last:
         * 300 becomes 0xAC 0x02. ushr shifts in zeros, so a negative value still ends the loop
         * after ten bytes.
         */
        fun varint(v: Long): Pb { var x = v; while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()); return this }
        /**
         * Field number goes above the 3-bit wire type: field 3 with wire type 2 gives (3 shl 3) or
         * 2 = 26.
         */
        fun key(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())
        fun bytes(field: Int, b: ByteArray) = key(field, 2).varint(b.size.toLong()).also { out.write(b) }
        fun str(field: Int, s: String) = bytes(field, s.toByteArray())
        fun uint(field: Int, v: Long) = key(field, 0).varint(v)
        /**
         * Encodes the varints in a nested Pb first, so their total length is known before it is
         * written as a single length-delimited field.
         */
        fun packed(field: Int, vararg v: Int) = bytes(field, Pb().apply { v.forEach { varint(it.toLong()) } }.out.toByteArray())
        /**
         * Wire type 1 takes exactly eight bytes, least significant first.
         */
        fun fixed64(field: Int, v: Long) = key(field, 1).also { for (k in 0 until 8) out.write(((v ushr (8 * k)) and 0xFF).toInt()) }
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    /**
     * Zigzag maps signed to unsigned so small negatives stay short: 0→0, -1→1, 1→2, -8→15, 10→20.
     */
    private fun zz(n: Int) = (n shl 1) xor (n shr 31)
    /**
     * Command id sits in the low 3 bits and the repeat count above it: cmd(2, 2) = 17. Ids 1, 2
     * and 7 are MoveTo, LineTo and ClosePath.
     */
    private fun cmd(id: Int, count: Int) = (count shl 3) or id

    @Test
    fun decodesLayersFeaturesGeometryAndTags() {
        // Field 2 pairs key index with value index (0→0, 1→1), type 2 is a line, and the deltas
        // trace (10,20) → (15,20) → (15,12), the points asserted below.
        val road = Pb().uint(1, 7).packed(2, 0, 0, 1, 1).uint(3, 2)
            .packed(4, cmd(1, 1), zz(10), zz(20), cmd(2, 2), zz(5), zz(0), zz(0), zz(-8))
        // Tag pair 0→2 points at the third value (sint -3). Type 3 is a polygon whose ring goes
        // (0,0) → (4,0) → (4,4) before ClosePath.
        val lake = Pb().packed(2, 0, 2).uint(3, 3)
            .packed(4, cmd(1, 1), zz(0), zz(0), cmd(2, 2), zz(4), zz(0), zz(0), zz(4), cmd(7, 1))
        // One MoveTo with count 2 yields two points, the second relative to the first: (1,1) then
        // (1+2, 1-1) = (3,0).
        val pois = Pb().uint(3, 1).packed(4, cmd(1, 2), zz(1), zz(1), zz(2), zz(-1))
        // Values use field 1 for a string, field 7 for a bool and field 6 for a zigzag sint,
        // written by hand as key(6, 0) plus the encoded varint. Field 5 sets the extent to 512.
        val transport = Pb().uint(15, 2).str(1, "transportation").bytes(2, road.toByteArray())
            .str(3, "class").str(3, "oneway")
            .bytes(4, Pb().str(1, "motorway").toByteArray())
            .bytes(4, Pb().uint(7, 1).toByteArray())
            .bytes(4, Pb().key(6, 0).varint(zz(-3).toLong()).toByteArray())
            .bytes(2, lake.toByteArray()).bytes(2, pois.toByteArray())
            .uint(5, 512)
        // No extent and no features, so the decoder must fall back to 4096 and an empty list; the
        // fixed64 value only needs to parse without error.
        val water = Pb().uint(15, 2).str(1, "water")
            .bytes(4, Pb().fixed64(3, java.lang.Double.doubleToLongBits(2.5)).toByteArray())
        val tile = MvtDecoder.decode(Pb().bytes(3, transport.toByteArray()).bytes(3, water.toByteArray()).toByteArray())

        assertEquals(listOf("transportation", "water"), tile.layers.map { it.name })
        val layer = tile.layer("transportation")!!
        assertEquals(512, layer.extent)
        assertEquals(4096, tile.layer("water")!!.extent)
        assertTrue(tile.layer("water")!!.features.isEmpty())
        assertNull(tile.layer("landuse"))

        // Destructuring depends on features keeping their encoding order.
        val (line, polygon, points) = layer.features
        assertEquals(MvtGeomType.LINESTRING, line.type)
        assertEquals(mapOf("class" to "motorway", "oneway" to true), line.tags)
        assertEquals(listOf(listOf(MvtPoint(10f, 20f), MvtPoint(15f, 20f), MvtPoint(15f, 12f))), line.lines)

        assertEquals(MvtGeomType.POLYGON, polygon.type)
        // The sint value comes back as a Long, unlike the Boolean that the bool field gave at 54.
        assertEquals(mapOf("class" to -3L), polygon.tags)
        // ClosePath repeats the ring's first point.
        assertEquals(listOf(MvtPoint(0f, 0f), MvtPoint(4f, 0f), MvtPoint(4f, 4f), MvtPoint(0f, 0f)), polygon.lines.single())

        assertEquals(MvtGeomType.POINT, points.type)
        // Each point of a multi-point MoveTo comes back as its own single-point list.
        assertEquals(listOf(listOf(MvtPoint(1f, 1f)), listOf(MvtPoint(3f, 0f))), points.lines)
    }

    @Test(expected = IllegalArgumentException::class)
    fun truncatedBodyIsRejected() {
        val layer = Pb().str(1, "water").toByteArray()
        val body = Pb().bytes(3, layer).toByteArray()
        // The layer is 7 bytes and the body 9; dropping two leaves 5 bytes where the outer length
        // still claims 7.
        MvtDecoder.decode(body.copyOf(body.size - 2))
    }
}
