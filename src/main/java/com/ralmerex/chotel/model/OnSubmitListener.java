/*
 * Submit callback that hands the chosen Room to the implementer.
 */
package com.ralmerex.chotel.model;

public interface OnSubmitListener {
    void onSubmitHotel(Room room);
}
