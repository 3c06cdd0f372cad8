/*
 * GL helpers shared by the AR renderers: native-order direct float buffers and a shader program
 * compiled and linked from vertex and fragment source. Must run on the GL thread.
 */
package com.galvevan.core.ar.impl

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** 原生字节序的直接 float 缓冲，容量 [floats] 个。 */
internal fun createDirectFloatBuffer(floats: Int): FloatBuffer =
    ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

/** 装入 [values] 并回到起点的直接 float 缓冲。 */
internal fun createFloatBuffer(values: FloatArray): FloatBuffer =
    createDirectFloatBuffer(values.size).apply { put(values); position(0) }

/** 编译并链接着色器程序；编译或链接失败抛 [IllegalStateException]（附 GL 日志）。 */
internal fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val vs = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource)
    val fs = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
    val program = GLES30.glCreateProgram()
    GLES30.glAttachShader(program, vs)
    GLES30.glAttachShader(program, fs)
    GLES30.glLinkProgram(program)
    GLES30.glDeleteShader(vs)
    GLES30.glDeleteShader(fs)
    val status = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
    if (status[0] == 0) {
        val log = GLES30.glGetProgramInfoLog(program)
        GLES30.glDeleteProgram(program)
        throw IllegalStateException("着色器链接失败：$log")
    }
    return program
}

private fun compileShader(type: Int, source: String): Int {
    val shader = GLES30.glCreateShader(type)
    GLES30.glShaderSource(shader, source)
    GLES30.glCompileShader(shader)
    val status = IntArray(1)
    GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
        val log = GLES30.glGetShaderInfoLog(shader)
        GLES30.glDeleteShader(shader)
        throw IllegalStateException("着色器编译失败：$log")
    }
    return shader
}
