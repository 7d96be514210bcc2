/*
 * Integer codes sent with failure responses: 100x for connection problems and 200x for
 * weight-reading or printing failures.
 */
package com.belnelin.uniplugin.bleprintweight.constant;

/**
 * 常量类
 */
public class Constants {

    public static final int SUCCESS = 1000;

    public static final int FAIL_CONN_ERROR = 1000;
    public static final int FAIL_CONN_NULL_ERROR = 1001;
    public static final int FAIL_CONN_VALID_ERROR = 1002;
    public static final int FAIL_READ_WEIGHT_DATA_ERROR = 2001;
    public static final int FAIL_PRINT_DATA_ERROR = 2002;
}
