package com.ralmerex.chotel.model;

/**
 * Callback without arguments; the caller signals only by calling upDate.
 */
public interface OnUpdate {
    void upDate();
}
