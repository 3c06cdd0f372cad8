package com.galvevan.app.ui

// Numeric segments compare as numbers, others as text; missing segments count as "0".
fun compareVersions(a: String, b: String): Int {
    // Only a lowercase "v" prefix is removed, so "v1.2" and "1.2" give the same segments.
    val aC = a.removePrefix("v").split(".")
    val bC = b.removePrefix("v").split(".")
    val len = maxOf(aC.size, bC.size)
    for (i in 0 until len) {
        val an = aC.getOrElse(i) { "0" }
        val bn = bC.getOrElse(i) { "0" }
        val ai = an.toIntOrNull()
        val bi = bn.toIntOrNull()
        // If either side is non-numeric, the comparison is textual, so "10" sorts before "9a".
        val cmp = if (ai != null && bi != null) ai.compareTo(bi) else an.compareTo(bn)
        // The first differing segment decides the result.
        if (cmp != 0) return cmp
    }
    return 0
}
