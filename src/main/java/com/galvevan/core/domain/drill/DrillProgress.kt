/*
 * Advances a stored chainage along a DrillLine by projecting a new point, and refuses forward
 * jumps larger than MAX_STEP_M. Even on a refused jump, the step still reports the lateral offset
 * and the full projection, so chainage, offset, jump flag and raw projection always travel
 * together.
 */
package com.galvevan.core.domain.drill

/**
 * Avanzamento del drill su [DrillLine]. Il salto anomalo si misura sull'ascissa
 * proiettata ([DrillProjection.chainageM]) rispetto all'ultima registrata.
 */
object DrillProgress {

    /** Oltre questo avanzamento in un solo passo l'ascissa non avanza. */
    const val MAX_STEP_M = 25.0

    data class Step(
        val chainageM: Double,
        val lateralM: Double,
        val jumped: Boolean,
        val projection: DrillProjection,
    )

    /**
     * Proietta [p] su [line] e lo confronta con l'ascissa corrente [lastChainageM]:
     * se l'avanzamento supera [MAX_STEP_M] l'ascissa resta a `lastChainageM` e
     * `jumped = true`. Altrimenti l'ascissa diventa quella proiettata.
     */
    fun advance(line: DrillLine, p: Vec2, lastChainageM: Double): Step {
        val proj = line.project(p)
        val delta = proj.chainageM - lastChainageM
        /**
         * Only forward jumps are capped. From 100 m, a projection at 130 m gives delta 30 and
         * stays at 100 with jumped true, while one at 60 m moves back to 60.
         */
        return if (delta > MAX_STEP_M) {
            Step(chainageM = lastChainageM, lateralM = proj.lateralM, jumped = true, projection = proj)
        } else {
            Step(chainageM = proj.chainageM, lateralM = proj.lateralM, jumped = false, projection = proj)
        }
    }
}
