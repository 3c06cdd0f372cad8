package com.galvevan.core.domain.field

/** A named route segment with its optional circuit and polyline. */
data class RouteSegmentRef(val id: String, val name: String, val circuit: String?, val polyline: List<FieldPoint>)
