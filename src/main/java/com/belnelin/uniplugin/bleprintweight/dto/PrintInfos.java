/*
 * Carries the data for one receipt: header values as plain strings, a list of rows and a list of
 * column titles, all set and read through plain accessors. Values are kept as given, with no
 * checks or formatting. The two lists start differently, so code that reads them must allow for a
 * null row list.
 */
package com.belnelin.uniplugin.bleprintweight.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 小票打印数据
 */
public class PrintInfos {

    /**
     * 户号
     */
    private String hh;
    /**
     * 时间
     */
    private String time;
    /**
     * 交易方式
     */
    private String type;
    /**
     * 本次交易
     */
    private String bcjy;
    /**
     * 账户余额
     */
    private String ye;
    /**
     * 回收员
     */
    private String hsy;
    /**
     * Starts null, unlike titles, and stays null until setPrints is called.
     */
    private List<Print> prints;
    /**
     * The test receipt sets no titles, and getPrintBitmap walks them: it starts empty.
     */
    private List<PrintTitle> titles = new ArrayList<>();

    public String getHh() {
        return hh;
    }

    public void setHh(String hh) {
        this.hh = hh;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBcjy() {
        return bcjy;
    }

    public void setBcjy(String bcjy) {
        this.bcjy = bcjy;
    }

    public String getYe() {
        return ye;
    }

    public void setYe(String ye) {
        this.ye = ye;
    }

    public String getHsy() {
        return hsy;
    }

    public void setHsy(String hsy) {
        this.hsy = hsy;
    }

    public List<Print> getPrints() {
        return prints;
    }

    public void setPrints(List<Print> prints) {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.prints = prints;
    }

    /**
     * Returns the held list itself, so adding to it changes this receipt.
     */
    public List<PrintTitle> getTitles() {
        return titles;
    }

    public void setTitles(List<PrintTitle> titles) {
        // Passing null replaces the empty default, and callers then get null back.
        this.titles = titles;
    }
}
