/*
 * Callback that passes only the id of the order concerned.
 */
package com.ralmerex.chotel.model;

public interface OnOrderReceiptListener {
    void orderReceipt(int orderId);
}
