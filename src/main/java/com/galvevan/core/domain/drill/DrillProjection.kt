package com.galvevan.core.domain.drill

/**
 * Proiezione di un punto su un [DrillLine]: ascissa curvilinea [chainageM] dall'inizio
 * della linea, distanza laterale con segno [lateralM] (il segno indica il lato rispetto
 * al verso della tratta), punto proiettato [point] (proiezione perpendicolare sul
 * segmento, non necessariamente un vertice) e [segmentIndex] (indice del segmento).
 */
data class DrillProjection(
    val chainageM: Double,
    val lateralM: Double,
    val point: Vec2,
    val segmentIndex: Int,
)
