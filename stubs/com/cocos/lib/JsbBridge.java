// Stand-in for the Cocos engine's JsbBridge: the engine is a host program that is not rebuilt here.
// It hands calls between the app and whatever plays the game script's part.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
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
    public static void callByScript(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }

    public static void sendToScript(String arg0, String arg1) {
        ICallback listener = script;
        if (listener != null) {
            listener.onScript(arg0, arg1);
        } else {
            System.out.println("sendToScript " + arg0 + " " + arg1);
        }
    }
}
