/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: only the
 * members the app calls. There is no app here to share to, so a share reports what the SDK
 * reports when the platform's app is not installed.
 */
package com.umeng.socialize.bean;

/** The share platforms, with the name the share board shows. */
public enum SHARE_MEDIA {
    /**
     * The real enum has more platforms, such as SINA.
     */
    WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QQ("QQ"), QZONE("QQ空间");

    private final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }

    public String getShowWord() {
        return showWord;
    }
}
