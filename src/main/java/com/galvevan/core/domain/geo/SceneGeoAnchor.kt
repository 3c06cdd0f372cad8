/*
 * A fixed latitude and longitude in degrees, with no altitude.
 */
package com.galvevan.core.domain.geo

object SceneGeoAnchor {
    const val LAT_DEG: Double = 35.581667
    const val LON_DEG: Double = 109.254444
}
