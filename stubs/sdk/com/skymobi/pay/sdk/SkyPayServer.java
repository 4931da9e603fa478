/*
 * Plain stand-in for East2West's pay SDK (a billing service, not rebuilt). It answers unpaid:
 * startActivityAndPay returns a failure and sends the init handler message 1000 with msg_code and
 * error_code. Only a test's own call to setPaidForTests changes that.
 */
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;

import java.util.Map;

public class SkyPayServer {
    private static final SkyPayServer sInstance = new SkyPayServer();
    private static boolean sPaid = false;
    private Handler mHandler;

    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    public static SkyPayServer getInstance() {
        return sInstance;
    }

    public void init(Handler handler) {
        mHandler = handler;
    }

    public String getSignOrderString(SkyPaySignerInfo info) {
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, String> field : info.mFields.entrySet()) {
            if (order.length() > 0) {
                order.append('&');
            }
            order.append(field.getKey()).append('=').append(field.getValue());
        }
        return order.toString();
    }

    /** 0 when paid. */
    public int startActivityAndPay(Activity activity, String orderInfo) {
        mHandler.obtainMessage(1000, sPaid ? "msg_code=100&pay_status=102&pay_price=0"
                : "msg_code=101&error_code=1").sendToTarget();
        return sPaid ? 0 : 1;
    }
}
