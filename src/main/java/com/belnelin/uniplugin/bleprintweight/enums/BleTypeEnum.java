/*
 * Device roles a port handle is stored under; the module matches upper-cased bleType text against
 * these constant names.
 */
package com.belnelin.uniplugin.bleprintweight.enums;

/**
 * 蓝牙连接类型枚举
 */
public enum BleTypeEnum {

    PRINT("PRINT","打印设备"),
    WEIGHT("WEIGHT","称重设备");

    private String btType;
    private String btTypeName;

    BleTypeEnum(String btType, String btTypeName) {
        this.btType = btType;
        this.btTypeName = btTypeName;
    }
}
