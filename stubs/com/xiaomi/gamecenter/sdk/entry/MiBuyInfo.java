// Stand-in for the Xiaomi game-center SDK (a sign-in and billing service that is not rebuilt here).
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private String purchaseName;
    private String cpOrderId;
    private String cpUserInfo;
    private int amount;

    public void setPurchaseName(String purchaseName) { this.purchaseName = purchaseName; }
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public void setCpUserInfo(String cpUserInfo) { this.cpUserInfo = cpUserInfo; }
    public void setAmount(int amount) { this.amount = amount; }
}
