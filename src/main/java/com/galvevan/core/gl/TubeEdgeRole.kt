package com.galvevan.core.gl

/** Which rail of the tube an edge follows. */
enum class TubeEdgeRole { CENTER, TOP, SIDE_LEFT, SIDE_RIGHT }
