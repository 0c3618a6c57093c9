/*
 * Sends a failure reply to the script under the caller's method name; if building the JSON throws,
 * the error is only printed and the script gets no reply.
 */
package com.wqgame.androidcommon;

import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JsbBridgeMethod {
    // 通知脚本调用失败：{"success":"0","msg":msg}
    public static void sendError(String method, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success", "0");
            jsonObject.put("msg", msg);
            JsbBridge.sendToScript(method, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
