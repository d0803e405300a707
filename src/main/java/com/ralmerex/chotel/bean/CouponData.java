package com.ralmerex.chotel.bean;

import com.ralmerex.chotel.model.Coupon;

import java.util.List;

/**
 * 优惠券分页数据
 */
public class CouponData {
    private List<Coupon> rows;

    public List<Coupon> getRows() {
        return rows;
    }
}
