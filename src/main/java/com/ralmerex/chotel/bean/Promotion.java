/*
 * Read-only share data for a promotion: the link, and the title, description and icon to show when
 * it is shared.
 */
package com.ralmerex.chotel.bean;

/**
 * 推广分享信息
 */
public class Promotion {
    private String url;
    private String shareTitle;
    private String shareDesc;
    private String shareIcon;

    public String getUrl() {
        return url;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareDesc() {
        return shareDesc;
    }

    public String getShareIcon() {
        return shareIcon;
    }
}
