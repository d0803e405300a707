/*
 * Only wraps the list; rows is null when the reply lacks it, since nothing here defaults it to
 * empty.
 */
package com.ralmerex.chotel.bean;

import com.ralmerex.chotel.model.Goods;

import java.util.List;

/**
 * One page of goods as the list and cart endpoints return it in data.rows.
 */
public class GoodsData {
    private List<Goods> rows;

    public List<Goods> getRows() {
        return rows;
    }
}
