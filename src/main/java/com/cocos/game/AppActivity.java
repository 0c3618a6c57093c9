/*
 * Starts the game activity, records it as the shared instance, asks for permissions, then
 * registers the bridge callback that routes each script call by method name to the login, exit,
 * payment or APK-update handler, passing the message through unchanged.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.lib.JsbBridge;

public class AppActivity extends Activity {
    public static AppActivity mAppActivity;
    public static AppActivity getDefault() { return mAppActivity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the callback is registered, so getDefault already returns this activity when
        // the first script call arrives.
        mAppActivity = this;
        PerUtil.shared().checkPermission();
        // 脚本调用原生方法
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String method, String msg) {
                // Unknown method names fall to default and get no reply; a null method name throws
                // NullPointerException here.
                switch (method) {
                    case "androidChannelLogin":
                        LoginUtil.androidChannelLogin(msg);
                        break;
                    case "androidChannelExit":
                        LoginUtil.androidChannelExit(msg);
                        break;
                    case "androidChannelPay":
                        PayUtil.androidChannelPay(msg);
                        break;
                    case "updateApk":
                        UpdateApkUtil.updateApk(msg);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
