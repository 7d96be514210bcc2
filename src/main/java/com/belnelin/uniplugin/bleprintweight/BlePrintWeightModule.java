/*
 * Exposes Weex JavaScript methods, run off the UI thread, that connect to a Bluetooth printer or
 * scale, check those connections, read a weight and print a receipt. bleConn opens a port through
 * BleUtil and keeps the handle in printPointer or weightPointer according to the requested role.
 * The other methods only read those two fields, so a successful bleConn for a role must come
 * before a check, weight read or print for that role can succeed. Each outcome goes back to
 * JavaScript through the callback, as a ResponseUtil success or as a failure carrying a message
 * and a Constants code.
 */
package com.belnelin.uniplugin.bleprintweight;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.belnelin.uniplugin.bleprintweight.constant.Constants;
import com.belnelin.uniplugin.bleprintweight.dto.WeightDTO;
import com.belnelin.uniplugin.bleprintweight.enums.BleTypeEnum;
import com.belnelin.uniplugin.bleprintweight.utils.BleUtil;
import com.belnelin.uniplugin.bleprintweight.utils.OtherUtil;
import com.belnelin.uniplugin.bleprintweight.utils.ResponseUtil;
import com.sun.jna.Pointer;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Locale;

/**
 * 蓝牙称重和打印API
 */
public class BlePrintWeightModule extends WXModule {

    String TAG = "BlePrintWeightModule";

    /**
     * Pointer.NULL is JNA's null constant, so both handles start out null and the null checks
     * below report a role that was never connected. Each role has one field, so a later successful
     * bleConn for the same role replaces the stored handle.
     */
    private Pointer printPointer = Pointer.NULL;
    private Pointer weightPointer = Pointer.NULL;

    /**
     * bleAddress:(存放蓝牙的MAC地址) 必须存在传入该键
     * bleType:(存放打印机或者是称重,标识符:print(打印机),weight(称重)) 不传入默认打印机
     * @param params
     * @param callback 回调函数
     */
    @JSMethod(uiThread = false)
    public void bleConn(JSONObject params, JSCallback callback) {
        Log.e(TAG, "调用设备连接API");
        String bleAddress = (String) params.get("bleAddress");
        // A missing bleType defaults to print. Upper-casing with Locale.ROOT lets "weight" or
        // "Weight" match WEIGHT whatever the device locale is. Any other text makes valueOf throw
        // IllegalArgumentException, and here that happens only after the port has already been
        // opened.
        String bleType = params.get("bleType")==null?"print":(String)params.get("bleType");
        Pointer portHandle = BleUtil.openBle(bleAddress);
        // The handle is stored only when the native validity check passes. On failure the handle
        // previously stored for that role is left unchanged.
        if(BleUtil.checkConnValid(portHandle)){
            switch (BleTypeEnum.valueOf(bleType.toUpperCase(Locale.ROOT))){
                case PRINT:
                    this.printPointer = portHandle;
                    break;
                case WEIGHT:
                    this.weightPointer = portHandle;
                    break;
                default:
                    break;
            }
            // invokeAndKeepAlive leaves the JavaScript callback usable for later invocations,
            // while the other methods use plain invoke.
            callback.invokeAndKeepAlive(ResponseUtil.success());
        }else {
            callback.invokeAndKeepAlive(ResponseUtil.fail("设备["+bleAddress+"]连接失败,请检查手机和设备!", Constants.FAIL_CONN_ERROR));
        }
    }

    /**
     * bleType:(存放打印机或者是称重,标识符:print(打印机),weight(称重)) 不传入默认打印机
     * @param params
     * @param callback 回调函数
     */
    @JSMethod(uiThread = false)
    public void checkBleConn(JSONObject params, JSCallback callback) {
        Log.e(TAG, "调用设备检测API");
        String bleType = params.get("bleType")==null?"print":(String)params.get("bleType");
        // Uses the same defaulting and upper-casing as bleConn. The stored handle is validated
        // again natively, so a link that dropped after connecting reports FAIL_CONN_VALID_ERROR
        // instead of success.
        switch (BleTypeEnum.valueOf(bleType.toUpperCase(Locale.ROOT))){
            case PRINT:
                if(this.printPointer == null){
                    callback.invoke(ResponseUtil.fail("打印设备未连接,连接对象为空!",Constants.FAIL_CONN_NULL_ERROR));
                }else {
                    if(BleUtil.checkConnValid(this.printPointer)){
                        callback.invoke(ResponseUtil.success());
                    }else {
                        callback.invoke(ResponseUtil.fail("打印设备未连接,连接对象检测连接失败!",Constants.FAIL_CONN_VALID_ERROR));
                    }
                }
                break;
            case WEIGHT:
                if(this.weightPointer == null){
                    callback.invoke(ResponseUtil.fail("称重设备未连接,连接对象为空!",Constants.FAIL_CONN_NULL_ERROR));
                }else {
                    if(BleUtil.checkConnValid(this.weightPointer)){
                        callback.invoke(ResponseUtil.success());
                    }else {
                        callback.invoke(ResponseUtil.fail("称重设备未连接,连接对象检测连接失败!",Constants.FAIL_CONN_VALID_ERROR));
                    }
                }
                break;
            default:
                break;
        }
    }



    /**
     * 读取重量
     * 不需要传入参数
     *
     * @param params
     * @param callback 回调函数
     */
    @JSMethod(uiThread = false)
    public void readWeight(JSONObject params, JSCallback callback) {
        Log.e(TAG, "调用设备称重API");
        if(this.weightPointer == null){
            callback.invoke(ResponseUtil.fail("称重设备未连接,连接对象为空!",Constants.FAIL_CONN_NULL_ERROR));
        }else {
            // Blocks for about half a second while scale output is collected. A null result covers
            // every read or parse failure and maps to FAIL_READ_WEIGHT_DATA_ERROR.
            WeightDTO weightDTO = BleUtil.fetchWeightData(this.weightPointer);
            if(weightDTO == null){
                callback.invoke(ResponseUtil.fail("称重获取失败,无法获取重量!",Constants.FAIL_READ_WEIGHT_DATA_ERROR));
            }else {
                callback.invoke(ResponseUtil.success(OtherUtil.WeightDTO2JSONObject(weightDTO)));
            }
        }
    }

    /**
     * isTest:(存放调用设备打印的API传入的打印数据) 该键不存在或值为true 则按默认的测试值打印
     * @param params
     * @param callback 回调函数
     */
    @JSMethod(uiThread = false)
    public void printLabel(JSONObject params, JSCallback callback) {
        Log.e(TAG, "调用设备打印API");
        // The try also catches exceptions thrown while reading params or rendering, for example a
        // missing prints array outside test mode, so they come back as the same print failure.
        try {
            if(this.printPointer == null){
                callback.invoke(ResponseUtil.fail("打印设备未连接,连接对象为空!",Constants.FAIL_CONN_NULL_ERROR));
            }else {
                // Success requires exactly the "Print Success" text, which sendPrintCMD returns
                // only when the printer confirms the job within its query timeout.
                if("Print Success".equals(BleUtil.sendPrintCMD(params, this.printPointer))){
                    callback.invoke(ResponseUtil.success());
                }else {
                    callback.invoke(ResponseUtil.fail("打印小票失败!",Constants.FAIL_PRINT_DATA_ERROR));
                }
            }
        } catch (Exception e) {
            callback.invoke(ResponseUtil.fail("打印小票失败!",Constants.FAIL_PRINT_DATA_ERROR));
        }
    }

}
