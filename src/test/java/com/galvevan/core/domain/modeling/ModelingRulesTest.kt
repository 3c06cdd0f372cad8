/*
 * Checks how BranchingLogic measures chainage by projecting onto the nearest segment, and how
 * ModelingValidator reports too-few-point and self-crossing drafts. Coordinates are in
 * millimetres, and chainage comes back in metres.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.geo.PlanPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelingRulesTest {
    /**
     * Builds a plan point at zero height.
     */
    private fun p(x: Long, y: Long) = PlanPoint(x, y, 0L)

    @Test
    fun chainageOfAPointIsMeasuredAlongItsNearestSegment() {
        val line = listOf(p(0, 0), p(1000, 0), p(1000, 1000))
        // (1500, 500) projects onto the north leg at 500 mm, so chainage is 1000 + 500 mm = 1.5 m.
        assertEquals(1.5, BranchingLogic.chainageMAtPoint(line, p(1500, 500)), 1e-9)
        // (250, −40) projects onto the first leg at 250 mm = 0.25 m. Its 40 mm offset does not
        // count.
        assertEquals(0.25, BranchingLogic.chainageMAtPoint(line, p(250, -40)), 1e-9)
    }

    @Test
    fun validatorRejectsTooFewPointsAndASelfCrossingDraft() {
        val original = listOf(p(0, 0), p(10_000, 0))
        val one = ModelingValidator.validate(original, listOf(p(0, 0)))
        assertEquals(listOf(ModelingValidator.CODE_TOO_FEW_POINTS), one.map { it.code })
        // The last leg runs from (10000, 5000) to (5000, −5000) and crosses the first leg at y =
        // 0, where x = 7500.
        val crossing = listOf(p(0, 0), p(10_000, 0), p(10_000, 5_000), p(5_000, -5_000))
        val issues = ModelingValidator.validate(original, crossing)
        assertTrue(issues.map { it.code }.toString(), ModelingValidator.CODE_SELF_INTERSECTION in issues.map { it.code })
        assertTrue(ModelingValidator.hasError(issues))
        // A two-point draft that only lengthens the original by 100 mm yields no issues at all.
        assertEquals(emptyList<ValidationIssue>(), ModelingValidator.validate(original, listOf(p(0, 0), p(10_100, 0))))
    }
}
