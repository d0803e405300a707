package com.ralmerex.chotel.model;

/**
 * Order payment callback; orderPay gets the order id and the amount to pay.
 */
public interface OnOrderPayListener {
    void orderPay(int orderId,double payAmount);
}
