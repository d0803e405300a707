/*
 * Plain data holder pairing an attribute name with its entered value, both strings with no
 * validation.
 */
package com.ralmerex.chotel.bean;

/**
 * 属性实体类
 */
public class Attr {
    /**
     * 属性名称
     */
    private String attrName;
    /**
     * 属性值
     */
    private String inputValue;

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }


}
