// Stand-in for the Xiaomi game-center SDK (a sign-in and billing service that is not rebuilt here).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
