/*
 * Holds one receipt row as three strings (name, weight and je), stored and returned exactly as
 * given; nothing here checks, trims or converts the values.
 */
package com.belnelin.uniplugin.bleprintweight.dto;

/**
 * 小票的一行: 名称, 重量, 金额
 */
public class Print {

    private String name;
    private String weight;
    private String je;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getJe() {
        return je;
    }

    public void setJe(String je) {
        this.je = je;
    }
}
