/*
 * Earth-centred, Earth-fixed Cartesian coordinate in metres, as produced by geodeticToEcef and
 * taken by applyHelmert and ecefToGeodetic.
 */
package com.galvevan.core.domain.geo

/** ECEF coordinate (metres). */
data class Ecef(val x: Double, val y: Double, val z: Double)
