package com.galvevan.core.common;

/**
 * Placeholder class for module resource generation.
 */
public final class R {
    private R() {}
}
