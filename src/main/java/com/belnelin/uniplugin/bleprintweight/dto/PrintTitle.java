/*
 * Holds one column heading of a receipt as a single name string.
 */
package com.belnelin.uniplugin.bleprintweight.dto;

/**
 * 小票的列标题
 */
public class PrintTitle {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
