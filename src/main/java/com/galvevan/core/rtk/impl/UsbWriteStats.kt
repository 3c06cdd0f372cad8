/*
 * Keeps process-wide counters of USB serial writes: callers record each write, read all three
 * values with snapshot, and reset them to zero.
 */
package com.galvevan.core.rtk.impl

/**
 * USB 串口发送统计。
 */
object UsbWriteStats {
    @Volatile private var bytes: Long = 0
    @Volatile private var writes: Long = 0
    @Volatile private var lastAtMs: Long = 0

    @Synchronized
    fun record(size: Int) {
        // Writes of zero or negative size are not counted.
        if (size <= 0) return
        bytes += size.toLong()
        writes += 1
        lastAtMs = System.currentTimeMillis()
    }

    /** 返回 (累计字节, 累计 write 调用数, 最近一次写入时间 ms epoch)。 */
    @Synchronized
    fun snapshot(): Triple<Long, Long, Long> = Triple(bytes, writes, lastAtMs)

    /** 清零。 */
    @Synchronized
    fun reset() {
        bytes = 0
        writes = 0
        lastAtMs = 0
    }
}
