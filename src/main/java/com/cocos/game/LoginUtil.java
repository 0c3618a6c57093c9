/*
 * Bridges script calls to the MiCommplatform SDK for channel login and exit. androidChannelLogin
 * starts the SDK login, and the async callback turns the result code into one of two replies, both
 * under the androidChannelLogin event name. One is a JSON success reply sent through JsbBridge;
 * the other is an error text sent through JsbBridgeMethod.sendError. androidChannelExit runs the
 * SDK exit flow and kills the process only when the callback gets code 10001.
 */
package com.cocos.game;

import android.text.TextUtils;

import com.cocos.lib.JsbBridge;
import com.wqgame.androidcommon.JsbBridgeMethod;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
    private static String TAG = "LoginUtil";
    /**
     * Holder idiom: the instance is created the first time shared() touches the nested class, and
     * JVM class initialization makes that happen only once.
     */
    private static class LoginUtilInstance { private static final LoginUtil mInstance = new LoginUtil(); }
    public static LoginUtil shared() { return LoginUtilInstance.mInstance; }
    private LoginUtil() {

    }
    public static void androidChannelLogin(String msg){
        MiCommplatform.getInstance().miLogin(AppActivity.getDefault(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                switch (code){
                    case 0: // 登录成功
                        String uid = miAccountInfo.getUid();
                        miAccountInfo.getSessionId();
                        String username = miAccountInfo.getNikename();
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success" , "1");
                            if (TextUtils.isEmpty(username)) {
                                // Falls back to a name built from the last six characters of the
                                // uid, e.g. uid 1234567890 gives mi567890; substring needs a uid
                                // of at least six characters.
                                username = "mi" + uid.substring(uid.length() - 6);
                            }
                            jsonObject.put("userName" , username);
                            jsonObject.put("userId" , uid);

                            // Script receives a JSON string such as
                            // {"success":"1","userName":"mi567890","userId":"1234567890"} and must
                            // listen for the event name androidChannelLogin.
                            JsbBridge.sendToScript("androidChannelLogin", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Code -18006 ends with no reply at all, so script gets neither success nor
                    // error for it.
                    case -18006:
                        break;
                    case -102: // 登录异常，请稍后再试
                        JsbBridgeMethod.sendError("androidChannelLogin", "登录异常，请稍后再试");
                        break;
                    case -12: // 玩家取消登录
                        JsbBridgeMethod.sendError("androidChannelLogin", "玩家取消登录");
                        break;
                    // Any other non-zero code gets the same message as -102.
                    default:
                        JsbBridgeMethod.sendError("androidChannelLogin", "登录异常，请稍后再试");
                        break;
                }
            }
        });
    }
    public static void androidChannelExit(String msg) {
        MiCommplatform.getInstance().miAppExit(AppActivity.getDefault(), new OnExitListner(){
            @Override
            public void onExit(int code) {
                switch (code) {
                    case 10001:
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
