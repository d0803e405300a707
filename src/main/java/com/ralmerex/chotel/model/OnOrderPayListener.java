package com.ralmerex.chotel.model;

/**
 * Order payment callback; ordePay gets the order id and the amount to pay.
 */
public interface OnOrderPayListener {
    void ordePay(int orderId,double payAmount);
}
