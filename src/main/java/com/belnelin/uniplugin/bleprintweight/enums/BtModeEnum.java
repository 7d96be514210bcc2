/*
 * Bluetooth link modes for BleUtil.openBle: BT4 selects a BLE port and BT2 an SPP port.
 */
package com.belnelin.uniplugin.bleprintweight.enums;

/**
 * 蓝牙模式枚举
 */
public enum BtModeEnum {

    BT2("BT2","蓝牙2.0"),
    BT4("BT4","蓝牙4.0");

    private String btType;
    private String btTypeName;

    BtModeEnum(String btType, String btTypeName) {
        this.btType = btType;
        this.btTypeName = btTypeName;
    }
}
