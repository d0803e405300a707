/*
 * A page wrapper for refunds; rows may be null when the field is absent.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * One page of refunds (order/getbuyrefundlist).
 */
public class RefundOrderData {
    private List<Refund> rows;

    public List<Refund> getRows() {
        return rows;
    }
}
