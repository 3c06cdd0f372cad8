/*
 * Buffers correction frames in a bounded channel where writers never suspend. When the channel is
 * full, the oldest frame is evicted and counted. Readers consume frames through a flow or empty
 * the channel in one call with drain.
 */
package com.galvevan.core.rtk.impl

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 校正数据消费队列。
 *
 * 本类是一个固定容量 [Channel]：写入侧 [offer] 非阻塞，
 * 满时丢最旧一帧并累计到 [dropped]；消费侧通过 [flow] 拉出。
 *
 * 生产者/消费者可跨协程。
 */
internal class CorrectionsBuffer(capacity: Int = DEFAULT_CAPACITY) {
    private val channel = Channel<ByteArray>(capacity)

    /** 丢弃帧计数。 */
    private val droppedCount = AtomicLong(0L)

    /** 消费侧 Flow。 */
    val flow: Flow<ByteArray> get() = channel.receiveAsFlow()

    /** 非阻塞写入；容量满时丢弃最旧一帧后重试。 */
    fun offer(bytes: ByteArray) {
        // Loops until the send succeeds. Each failed attempt removes the oldest queued frame and
        // counts it, which makes room for the newest one.
        while (!channel.trySend(bytes).isSuccess) {
            if (channel.tryReceive().isSuccess) {
                droppedCount.incrementAndGet()
            }
        }
    }

    /** 手动把队列腾空，返回被清掉的帧数。 */
    fun drain(): Int {
        var count = 0
        // Counts only frames removed here; they are not added to dropped.
        while (channel.tryReceive().isSuccess) count++
        return count
    }

    val dropped: Long get() = droppedCount.get()

    companion object {
        /** 默认容量。 */
        const val DEFAULT_CAPACITY = 1024
    }
}
