/*
 * Cancel callback that passes only an integer id.
 */
package com.ralmerex.chotel.model;

public interface OnCancelListener {
    void onCancel(int id);
}
