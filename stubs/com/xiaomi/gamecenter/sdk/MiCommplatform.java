// Stand-in for the Xiaomi game-center SDK (a sign-in and billing service that is not rebuilt here).
// Sign-in answers with the account that the system properties mi.uid and mi.nickname name, or -12 (cancelled)
// where mi.uid is not set; exit is always confirmed; payment always fails unpaid.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiReportOrder;

import java.util.UUID;

public class MiCommplatform {
    private static MiCommplatform instance = new MiCommplatform();

    protected MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        String uid = System.getProperty("mi.uid");
        if (uid == null) {
            listener.finishLoginProcess(-12, null);
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        listener.finishLoginProcess(0, new MiAccountInfo(uid, sessionId, System.getProperty("mi.nickname")));
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }

    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        listener.finishPayProcess(-18003);
    }

    public void miReportOrder(MiReportOrder order) {
        Log.i("MiCommplatform", "report order " + order);
    }
}
