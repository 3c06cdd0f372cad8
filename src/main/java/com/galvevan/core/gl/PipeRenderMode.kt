/*
 * Maps pipe render styles to the strings they are stored as, and back.
 */
package com.galvevan.core.gl

/** 管线渲染风格：丝带 / 线框。 */
enum class PipeRenderMode(val wireValue: String) {
    RIBBON("ribbon"),
    WIRE("wire"),
    ;

    companion object {
        val DEFAULT: PipeRenderMode = RIBBON

        /**
         * Input is trimmed first; null and unknown values fall back to RIBBON.
         */
        fun fromWire(value: String?): PipeRenderMode {
            val normalized = value?.trim()
            return entries.firstOrNull { it.wireValue == normalized } ?: DEFAULT
        }
    }
}
