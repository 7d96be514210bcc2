/*
 * Helpers for fastjson objects: merging one JSONObject into another, and turning a WeightDTO into
 * the response data that readWeight returns.
 */
package com.belnelin.uniplugin.bleprintweight.utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.belnelin.uniplugin.bleprintweight.dto.WeightDTO;

/**
 * 其他工具类
 */
public class OtherUtil {

    /**
     * 两个JSONObject 对象组装成一个JSONObject对象
     * @param con
     * @param combine
     * @return
     * @throws JSONException
     */
    public static JSONObject combineJSONObject(JSONObject con, JSONObject combine) throws JSONException {
        // Copies every key of combine into con as its string form via getString, overwriting any
        // key con already has. con itself is modified and then returned.
        for (String key : combine.keySet()) {
            con.put(key, combine.getString(key));
        }
        return con;
    }

    /**
     * WeightDTO 转 JSONObject
     * @param weightDTO
     * @return
     */
    public static JSONObject WeightDTO2JSONObject(WeightDTO weightDTO) {
        JSONObject jsonObject = new JSONObject();
        // The dw field is exposed under the key "unit". jz and pz are stored as their BigDecimal
        // values.
        jsonObject.put("sign",weightDTO.getSign());
        jsonObject.put("jz",weightDTO.getJz());
        jsonObject.put("pz",weightDTO.getPz());
        jsonObject.put("unit",weightDTO.getDw());
        return jsonObject;
    }
}
