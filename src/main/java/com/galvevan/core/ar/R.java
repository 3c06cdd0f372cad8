package com.galvevan.core.ar;

/**
 * Placeholder class for module resource generation.
 */
public final class R {
    private R() {}
}
