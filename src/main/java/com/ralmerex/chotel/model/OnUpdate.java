package com.ralmerex.chotel.model;

/**
 * Callback without arguments; the caller signals only by calling update.
 */
public interface OnUpdate {
    void update();
}
