/*
 * Parses JSON text and returns one key's string value, or prints the stack trace and returns null
 * when parsing or lookup fails.
 */
package com.mt.retail.mtutil;

import org.json.JSONException;
import org.json.JSONObject;

public class MtJson {
    public static String getValue(String strJson,String key){
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            return jsonObj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
