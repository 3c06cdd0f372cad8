/*
 * Declares blocking load, save and clear operations for the channel config.
 */
package com.galvevan.core.device

/**
 * Small synchronous persistence for [RtkChannelConfig].
 */
interface RtkChannelStore {
    /** The saved config. */
    fun load(): RtkChannelConfig

    /** Persist [config]. */
    fun save(config: RtkChannelConfig)

    fun clear()
}
