/*
 * Sets up an SMS payment through the SkyPay SDK. The constructor builds and signs one order string
 * and registers a handler that receives the SDK's result messages. initiatePurchaseRequest
 * launches the pay activity with that string. It reports success or failure to native code based
 * only on the launch call's return value.
 */
package com.melnovex.Extern.sdk_east2west;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.skymobi.pay.sdk.SkyPayServer;
import com.skymobi.pay.sdk.SkyPaySignerInfo;
import com.melnovex.JNILib;

import java.util.HashMap;
import java.util.Map;

public class East2WestInApp
{
	/**
	 * Registered through SkyPayServer.init; the SDK posts results with what set to 1000 and a
	 * query-style string in obj.
	 */
	private class PayHandler extends Handler
	{
        public void handleMessage(Message msg)
        {
                super.handleMessage(msg);
                switch (msg.what)
                {
                case 1000:

                        String retInfo = (String) msg.obj;
                        Map<String, String> map = new HashMap<String, String>();
                        // Splitting on either separator yields key, value pairs; e.g.
                        // "msg_code=100&pay_status=102" gives msg_code=100 and pay_status=102. An
                        // odd number of pieces makes i+1 run past the end and throws.
                        String[] strArrayTuple = retInfo.split("&|=");
                        for (int i = 0; i < strArrayTuple.length; i += 2)
                        {
                        	map.put(strArrayTuple[i], strArrayTuple[i+1]);
                        }

                        // msg_code must be present: Integer.parseInt(null) throws
                        // NumberFormatException.
                        int msgCode    = Integer.parseInt(map.get(STRING_MSG_CODE));
                        // Code 100 branches on which status key is present, pay_status or
                        // 3rdpay_status; both branches require pay_price.
                        if (msgCode == 100)
                        {
                            if (map.get(STRING_PAY_STATUS) != null)
                            {
                                int payStatus  = Integer.parseInt(map.get(STRING_PAY_STATUS));
                                int payPrice   = Integer.parseInt(map.get(STRING_PAY_PRICE));
                                int errorCode  = null != map.get(STRING_ERROR_CODE) ? Integer.parseInt(map.get(STRING_ERROR_CODE)) : 0;  //错误码，出错时存在

                            }

                            else if (map.get(STRING_CHARGE_STATUS) != null)
                            {
                                int chargeStatus  = Integer.parseInt(map.get(STRING_CHARGE_STATUS));
                                int payPrice   = Integer.parseInt(map.get(STRING_PAY_PRICE));
                            }

                        }
                        else
                        {
                            // For any other code, error_code must be present and numeric.
                            int errorCode  = Integer.parseInt(map.get(STRING_ERROR_CODE));
                        }

                        break;

                default:
                        break;
                }
        }
    }

    private SkyPayServer mSkyPayServer = null;
    private PayHandler   mPayHandler   = null;
    /**
     * Built once in the constructor and reused by every purchase request.
     */
    private String       mOrderInfo    = null;

	public East2WestInApp()
	{
		// Milliseconds since boot as text, e.g. 123456789 becomes "123456789".
		String orderId = ( new StringBuilder() )
	                .append( SystemClock.elapsedRealtime() )
	                .toString();;

		mPayHandler = new PayHandler();
		mSkyPayServer =	SkyPayServer.getInstance();
        // The handler is registered before any payment starts, so every result is routed to it.
        mSkyPayServer.init(mPayHandler);

		String merchantPasswd = null;
        String merchantId = null;
        String appId = "YOUR_APP_ID";
        String paymethod = "sms";
        String systemId = "300024";
        SkyPaySignerInfo skyPaySignerInfo = new SkyPaySignerInfo();
        skyPaySignerInfo.setMerchantPasswd(merchantPasswd);
        skyPaySignerInfo.setMerchantId(merchantId);
        skyPaySignerInfo.setAppId(appId);

        String notifyAddress = "http://www.baidu.com";
        skyPaySignerInfo.setNotifyAddress(notifyAddress);

        String payType = "0";
        skyPaySignerInfo.setPayType(payType);

        skyPaySignerInfo.setOrderId(orderId);

        String reserved1 = "1";
        String reserved2 = "2";

        String reserved3 = "1|=2/3";

        skyPaySignerInfo.setReserved1(reserved1, false);  //字段1不加密(false)
        skyPaySignerInfo.setReserved2(reserved2, false);  //字段2不加密(false)
        skyPaySignerInfo.setReserved3(reserved3, true);  //字段3加密签名(true)

        // The SDK returns the signed signer fields as a string, which is appended after payMethod
        // and systemId below.
        String signOrderInfo = mSkyPayServer.getSignOrderString(skyPaySignerInfo);
        Log.i("skymobipay", "signOrderInfo:"+signOrderInfo);

        // Example shape: "payMethod=sms&systemId=300024&<signed fields>&channelId=...".
        mOrderInfo = new StringBuilder()
                .append(ORDER_INFO_PAY_METHOD).append("=").append(paymethod).append("&")
                .append(ORDER_INFO_SYSTEM_ID).append("=").append(systemId).append("&")
                .append(signOrderInfo)     //support by sdk
                .toString();

        // productName and orderDesc are added only for third-party payment; with paymethod fixed
        // to "sms", this branch is skipped.
        if (paymethod.equals("3rd"))
        {
            String productName = "";
            String orderDesc = "description of 3rd pay service";
            mOrderInfo += "&" + new StringBuilder() 
                    .append(ORDER_INFO_PRODUCT_NAME).append("=").append(productName).append("&")
                    .append(ORDER_INFO_ORDER_DESC).append("=").append(orderDesc)
                    .toString(); //support by sdk
        }

        //游戏公司自定义参数  similar to reserved1
        String channelId = "1_zhiyifu_";
        // channelId is always appended last, after the optional third-party fields.
        mOrderInfo += "&" + new StringBuilder() 
                 .append(ORDER_INFO_CHANNEL_ID).append("=").append(channelId).toString(); //support by sdk
        Log.i("skymobipay", "mOrderInfo:"+mOrderInfo);
	}

	/**
	 * Returns 1 and sends event 13 when the launch call returns 0; otherwise it returns 0 and
	 * sends event 14. The outcome reported by the handler is not used here.
	 */
	public int initiatePurchaseRequest(Activity activity)
	{
		int payRet = mSkyPayServer.startActivityAndPay(activity, mOrderInfo);
		Log.i("skymobipay", "payRet:"+payRet);
		if (payRet == 0)
		{
			JNILib.OnInternalEvent(13L, 0L);
        	return 1;
		}
		else
        {
			JNILib.OnInternalEvent(14L, 1L);
        	return 0;
        }
	}

	/**
	 * Keys written into mOrderInfo; values are joined with "=" and pairs with "&".
	 */
	static final public String ORDER_INFO_PAY_METHOD = "payMethod";
	static final public String ORDER_INFO_SYSTEM_ID = "systemId";
	static final public String ORDER_INFO_PRODUCT_NAME = "productName";
	static final public String ORDER_INFO_ORDER_DESC = "orderDesc";
	static final public String ORDER_INFO_SKY_ID = "skyId";
	static final public String ORDER_INFO_TOKEN = "token";
	static final public String ORDER_INFO_CARD_TYPE_INDEX = "cardTypeIndex";
	static final public String ORDER_INFO_CHANNEL_ID = "channelId";
	static final public String ORDER_INFO_PORTAL_ID = "portalId";
	 //支付返回信息参数说明
    final static public String STRING_MSG_CODE    = "msg_code";   //与支付处理相关的代码
    final static public String STRING_ERROR_CODE = "error_code";    //出错时的错误代码
    final static public String STRING_PAY_STATUS = "pay_status";    //dm支付，支付结果状态
    final static public String STRING_CHARGE_STATUS = "3rdpay_status"; //三方计费，支付结果状态
    final static public String STRING_PAY_PRICE  = "pay_price";     //支付金额
}
