/*
 * Wraps one page of Coupon models in rows; the list may be null.
 */
package com.ralmerex.chotel.bean;

import com.ralmerex.chotel.model.Coupon;

import java.util.List;

/**
 * 一页优惠券
 */
public class CouponData {
    private List<Coupon> rows;

    public List<Coupon> getRows() {
        return rows;
    }
}
