/*
 * Plain stand-in for East2West's pay SDK (a billing service, not rebuilt): the order fields that
 * SkyPayServer.getSignOrderString puts together.
 */
package com.skymobi.pay.sdk;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class SkyPaySignerInfo {
    /** In the order they were set; the merchant's password is kept out of the order string. */
    final Map<String, String> mFields = new LinkedHashMap<String, String>();

    public void setMerchantPasswd(String merchantPasswd) {
    }

    public void setMerchantId(String merchantId) {
        mFields.put("merchantId", merchantId);
    }

    public void setAppId(String appId) {
        mFields.put("appId", appId);
    }

    public void setNotifyAddress(String notifyAddress) {
        mFields.put("notifyAddress", notifyAddress);
    }

    public void setPayType(String payType) {
        mFields.put("payType", payType);
    }

    public void setOrderId(String orderId) {
        mFields.put("orderId", orderId);
    }

    public void setReserved1(String reserved1, boolean encoded) {
        mFields.put("reserved1", encoded ? encode(reserved1) : reserved1);
    }

    public void setReserved2(String reserved2, boolean encoded) {
        mFields.put("reserved2", encoded ? encode(reserved2) : reserved2);
    }

    public void setReserved3(String reserved3, boolean encoded) {
        mFields.put("reserved3", encoded ? encode(reserved3) : reserved3);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
