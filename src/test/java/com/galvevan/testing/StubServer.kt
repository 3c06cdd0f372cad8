package com.galvevan.testing

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts a stand-in server from `stubs/` (`java stubs/<name>.java <port> <args…>`) as a child
 * process on a free loopback port, waits until it listens, and stops it on [close].
 */
class StubServer(name: String, vararg args: String) : AutoCloseable {
    val port: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val process: Process

    init {
        val java = ProcessHandle.current().info().command().orElse("java")
        val log = File("target/stub-logs/$name-$port.log").also { it.parentFile.mkdirs() }
        process = ProcessBuilder(listOf(java, "stubs/$name.java", "$port") + args)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening()) {
            check(process.isAlive) { "$name exited: ${log.readText()}" }
            check(System.currentTimeMillis() < deadline) { "$name not listening: ${log.readText()}" }
            Thread.sleep(100)
        }
    }

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200) }
    }.isSuccess

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
