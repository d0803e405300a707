/*
 * Wraps the rows of one page of favourites; it stays null until filled.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * 一页商品收藏
 */
public class CollectionData {
    private List<Collection> rows;

    public List<Collection> getRows() {
        return rows;
    }
}
