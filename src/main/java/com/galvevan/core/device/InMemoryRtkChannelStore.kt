/*
 * Keeps one channel config in a field, starting at PLACEHOLDER unless one is given; clear resets
 * it to PLACEHOLDER, so load never returns null.
 */
package com.galvevan.core.device

/** Volatile [RtkChannelStore] held in memory. */
class InMemoryRtkChannelStore(
    initial: RtkChannelConfig = RtkChannelConfig.PLACEHOLDER,
) : RtkChannelStore {
    private var config: RtkChannelConfig = initial

    override fun save(config: RtkChannelConfig) {
        this.config = config
    }

    override fun load(): RtkChannelConfig = config

    override fun clear() {
        config = RtkChannelConfig.PLACEHOLDER
    }
}
