/*
 * Plain data holder for an app version record: an integer version number, a name, a content
 * description, a file path and an integer forcible-update version, each read and written only
 * through its own getter and setter with no checks or conversions.
 */
package com.ralmerex.chotel.bean;

public class Version {
    /**
     * 版本号
     */
    private int verno;

    /**
     * 版本名称
     */
    private String vername;

    /**
     * 版本内容描述
     */
    private String vercontent;

    /**
     * 文件路径
     */
    private String filepath;

    /**
     * 强制更新版本
     */
    private int forciblever;

    public String getVername() {
        return vername;
    }

    public void setVername(String vername) {
        this.vername = vername;
    }

    public String getVercontent() {
        return vercontent;
    }

    public void setVercontent(String vercontent) {
        this.vercontent = vercontent;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public int getForciblever() {
        return forciblever;
    }

    public void setForciblever(int forciblever) {
        this.forciblever = forciblever;
    }

    /**
     * Returns the stored number as set; nothing in this class compares verno with forciblever.
     */
    public int getVerno() {
        return verno;
    }

    public void setVerno(int verno) {
        this.verno = verno;
    }
}
