/*
 * One recharge rule: a threshold amount, a remark describing the bonus, and a rate, stored as
 * given with no method applying the rate to an amount.
 */
package com.ralmerex.chotel.bean;

/**
 * 充值规则
 */
public class RechargeRule {
    private double fullAmount;//满金额
    private String fullRemark;//送金额规则说明
    private double addRate;//增收比例
    public double getFullAmount() {
        return fullAmount;
    }

    public void setFullAmount(double fullAmount) {
        this.fullAmount = fullAmount;
    }

    public String getFullRemark() {
        return fullRemark;
    }

    public void setFullRemark(String fullRemark) {
        this.fullRemark = fullRemark;
    }

    public double getAddRate() {
        return addRate;
    }

    public void setAddRate(double addRate) {
        this.addRate = addRate;
    }
}
