/*
 * A page wrapper; rows holds the goods orders and may be null.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * One page of goods orders (order/getbuylist).
 */
public class OrderData {
    private List<GoodsOrder> rows;

    public List<GoodsOrder> getRows() {
        return rows;
    }
}
