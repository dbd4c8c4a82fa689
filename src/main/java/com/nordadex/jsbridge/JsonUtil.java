/*
 * Writes an object's public instance fields, including inherited ones, as a JSON object text
 * through reflection, wrapping each value with JSONObject.wrap and skipping static fields. On a
 * failed read or put it returns the object's string form.
 */
package com.nordadex.jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JsonUtil {

    /**
     * 将对象的公开字段转成 JSON 文本
     */
    public static String toJsonString(Object object) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : object.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), JSONObject.wrap(field.get(object)));
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            return String.valueOf(object);
        }
        return json.toString();
    }
}
