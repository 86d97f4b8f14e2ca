/*
 * Converts JSON text into model objects with one shared Gson instance. When parsing throws, it
 * builds an empty instance by reflection and sets code -1 and an error message. The caller then
 * gets an error Result instead of an exception.
 */
package com.garnoza.ydzikao.net;

import com.google.gson.Gson;
import com.garnoza.ydzikao.utils.Logger;

import org.json.JSONObject;

public class JsonParser {

	public static Gson gson = new Gson();

	public static <T> T parse(String json, Class<T> clazz) {
		try {
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			Logger.e("JsonParser", "ERR = " + e.toString());
			Object object = null;
			try {
				// The class needs a public no-argument constructor plus setCode(int) and
				// setMsg(String). If any of these fails, the error is logged and null or a partly
				// filled object is returned.
				object = clazz.newInstance();
				clazz.getMethod("setCode", int.class).invoke(object, -1);
				clazz.getMethod("setMsg", String.class)
						.invoke(object, "数据反回格式错误");
			} catch (Exception e1) {
				Logger.e("JsonParser", "ERR = " + e1.toString());
			}
			Logger.e("JsonParser", "ERR = " + e.toString());
			return (T) object;
		}
	}

	public static <T> T parse(JSONObject jsonObject, Class<T> clazz) {
		return parse(jsonObject.toString(), clazz);
	}

}
