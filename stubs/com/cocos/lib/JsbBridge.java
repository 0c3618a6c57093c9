// Stand-in for the Cocos engine's JsbBridge: the engine is a host program that is not rebuilt here.
// It hands calls between the app and whatever plays the game script's part.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String method, String msg);
    }

    private static ICallback callback;
    private static ICallback script;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** The script's side listens to what the app sends. */
    public static void setScriptListener(ICallback listener) {
        script = listener;
    }

    /** The script's side calls the app. */
    public static void callByScript(String method, String msg) {
        if (callback != null) {
            callback.onScript(method, msg);
        }
    }

    public static void sendToScript(String method, String msg) {
        ICallback listener = script;
        if (listener != null) {
            listener.onScript(method, msg);
        } else {
            System.out.println("sendToScript " + method + " " + msg);
        }
    }
}
