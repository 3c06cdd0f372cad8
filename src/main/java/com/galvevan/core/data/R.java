package com.galvevan.core.data;

/**
 * Placeholder class for module resource generation.
 */
public final class R {
    private R() {}
}
