/*
 * Starts a MiCommplatform purchase from a JSON request sent by script and reports the outcome back
 * under the androidChannelPay event. androidChannelPay reads productName, orderID and cost from
 * msg and hands a MiBuyInfo to miUniPay. The callback then either sends {"success":"1"} and
 * reports the order as delivered, or sends an error text through JsbBridgeMethod.sendError.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridge;
import com.wqgame.androidcommon.JsbBridgeMethod;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiReportOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
    private static String TAG = "PayUtil";
    private static class PayUtilInstance { private static final PayUtil mInstance = new PayUtil(); }
    public static PayUtil shared() { return PayUtilInstance.mInstance; }
    private PayUtil() {

    }
    public static void androidChannelPay(String msg) {
        try {
            // Missing keys or a non-integer cost throw JSONException. It is caught at the bottom,
            // where it is only printed, so no payment starts and script gets no reply.
            JSONObject jsonObject = new JSONObject(msg);
            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setPurchaseName(jsonObject.getString("productName"));//商品名称
            miBuyInfo.setCpOrderId(jsonObject.getString("orderID"));
            // The same orderID fills both the order id and the user info field.
            miBuyInfo.setCpUserInfo(jsonObject.getString("orderID"));
            miBuyInfo.setAmount(jsonObject.getInt("cost"));
            // Kept final so the anonymous callback can capture it for the delivery report after a
            // successful payment.
            final String orderID = jsonObject.getString("orderID");
            MiCommplatform.getInstance().miUniPay(AppActivity.mAppActivity, miBuyInfo, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    switch (code) {
                        case 0://支付成功
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("success" , "1");
                                JsbBridge.sendToScript("androidChannelPay", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // After script has been told of success, the order is reported to the
                            // SDK as delivered, using the order id from the request.
                            MiReportOrder mReportOrder = new MiReportOrder();
                            mReportOrder.setCpOrderId(orderID);
                            mReportOrder.setDelivery(true);
                            mReportOrder.setErrMsg("发货成功");
                            MiCommplatform.getInstance().miReportOrder(mReportOrder);
                            break;
                        // Code -18006 is dropped silently, and no message reaches script.
                        case -18006:
                            break;
                        case -18004://支付取消
                            JsbBridgeMethod.sendError("androidChannelPay", "用户取消购买");
                            break;
                        case -18003://支付失败
                            JsbBridgeMethod.sendError("androidChannelPay", "购买失败，请稍后再试");
                            break;
                        default:
                            JsbBridgeMethod.sendError("androidChannelPay", "购买异常，请稍后再试");
                            break;
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
