package com.galvevan.core.domain.field

/** 附近路线：ID、名称、所属线路与距离（米）。 */
data class NearbyRoute(val id: String, val name: String, val circuit: String?, val distanceM: Double)
