/*
 * A page wrapper; rows holds the top-up records and may be null.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * 一页充值记录
 */
public class RechargeData {
    private List<Recharge> rows;

    public List<Recharge> getRows() {
        return rows;
    }
}
