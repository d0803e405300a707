/*
 * Callback invoked with the ItemGoods a refund is being applied for.
 */
package com.ralmerex.chotel.model;

import com.ralmerex.chotel.bean.ItemGoods;

public interface OnApplyRefund {
    void applyRefund(ItemGoods goods);
}
