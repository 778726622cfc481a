/*
 * Receives WeChat's payment result and forwards it to the Unity side through WechatFacade. Each
 * launch or new intent is handed to a WXAPI created in onCreate, which calls onResp. Only
 * pay-command responses are reported, and the activity finishes after any response.
 */
package com.obterex.gog.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.gog.cn.WechatFacade;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // api is created only here and reused by onNewIntent, which relies on onCreate having run
        // first.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	    Log.d(TAG, "onReq");

	}

	@Override
	public void onResp(BaseResp resp) {
	    Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

	    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
	      Log.d(TAG, "" + resp.errCode);
	      Log.d(TAG, resp.errStr == null ? "unknow reason" : resp.errStr);

	      PayResp payResp = (PayResp)resp;
	      // All map values are strings; transaction falls back to "invalid" so that key never
	      // holds null, while errStr and prepayId may still be null.
	      HashMap<String, String> retMap = new HashMap<String, String>();
	      retMap.put("errCode", "" + payResp.errCode);
	      retMap.put("errStr", payResp.errStr);
	      retMap.put("prepayId", payResp.prepayId);
	      retMap.put("transaction", payResp.transaction != null ? payResp.transaction : "invalid");

	      // Success means errCode 0 only; any other code, including a cancel, is passed as failure
	      // with the raw code kept in the map.
	      WechatFacade.NotifyPaymentResultToUnity(resp.errCode == 0, retMap, payResp.extData);
	    }

	    this.finish();
	}
}
