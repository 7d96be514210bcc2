/*
 * Holds one scale reading: sign and unit as strings, and the two weights as BigDecimal so their
 * decimal digits stay as read. Plain accessors store and return each value unchanged.
 */
package com.belnelin.uniplugin.bleprintweight.dto;

import java.math.BigDecimal;

/**
 * 称重数据
 */
public class WeightDTO {

    /**
     * 符号
     */
    private String sign;
    /**
     * 净重
     */
    private BigDecimal jz;
    /**
     * 皮重
     */
    private BigDecimal pz;
    /**
     * 单位
     */
    private String dw;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * BigDecimal keeps its scale, so 1.250 and 1.25 print differently and are unequal under
     * equals.
     */
    public BigDecimal getJz() {
        return jz;
    }

    public void setJz(BigDecimal jz) {
        this.jz = jz;
    }

    public BigDecimal getPz() {
        return pz;
    }

    public void setPz(BigDecimal pz) {
        this.pz = pz;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }
}
