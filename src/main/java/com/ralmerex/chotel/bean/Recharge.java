/*
 * One top-up record. The time and state are plain strings as received, with no parsing, and osn is
 * kept as it stands.
 */
package com.ralmerex.chotel.bean;

/**
 * 充值记录
 */
public class Recharge {
    private String osn;
    private String remark;
    private String rechargeTime;
    private String rechargeState;

    public String getOsn() {
        return osn;
    }

    public String getRemark() {
        return remark;
    }

    public String getRechargeTime() {
        return rechargeTime;
    }

    public String getRechargeState() {
        return rechargeState;
    }
}
