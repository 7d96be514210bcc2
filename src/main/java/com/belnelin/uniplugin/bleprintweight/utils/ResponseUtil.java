/*
 * Builds the JSON replies handed back to callers. Each reply is an object whose single "res" key
 * holds code, status and msg. Success replies can also carry the fields of a caller-supplied
 * object.
 */
package com.belnelin.uniplugin.bleprintweight.utils;

import com.alibaba.fastjson.JSONObject;
import com.belnelin.uniplugin.bleprintweight.constant.Constants;

public class ResponseUtil {

    private static final String CODE = "code";
    private static final String STATUS = "status";
    private static final String MSG = "msg";
    private static final String RES = "res";
    
    /**
     * Both builders read this flag. success writes it as it is and fail writes its negation, so
     * success replies carry true and fail replies carry false.
     */
    private static boolean status = true;
    private String msg;

    public static JSONObject success() {
        return success(null);
    }
    
    public static JSONObject success(JSONObject jo) {
        JSONObject object = new JSONObject();
        object.put(CODE, Constants.SUCCESS);
        object.put(STATUS, status);
        object.put(MSG, "");
        // With a null jo, the inner object holds only code, status and an empty msg.
        if (jo != null) {
            OtherUtil.combineJSONObject(object, jo);
        }
        JSONObject response = new JSONObject();
        response.put(RES, object);
        return response;
    }

    /**
     * @return 返回结果
     */
    public static JSONObject fail(String errormsg,int errcode) {
        JSONObject object = new JSONObject();
        object.put(CODE, errcode);
        object.put(STATUS, !status);
        object.put(MSG, errormsg);
        JSONObject response = new JSONObject();
        response.put(RES, object);
        return response;
    }

}
