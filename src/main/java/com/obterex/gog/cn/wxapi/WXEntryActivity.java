/*
 * Receives WeChat's reply to a login authorization request and turns it into either an auth-code
 * hand-off or a login error on the shared WeChat helper. Both onCreate and onNewIntent pass the
 * incoming intent to the helper's api, which calls back onReq or onResp on this activity. onResp
 * reports the outcome and then finishes the activity, so each launch serves a single callback.
 */
package com.obterex.gog.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("WXEntryActivity", "WXEntryActivity onCreate");
		// The helper singleton's api must already exist before WeChat launches this activity.
		ObterexWechatHelper.getInstance().api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("WXEntryActivity", "WXEntryActivity onNewIntent");
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback when the running activity is
		// reused.
		setIntent(intent);
		ObterexWechatHelper.getInstance().api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("WXEntryActivity", "WeChat Login onReq BaseReq" + req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:

				// The cast relies on successful responses arriving here being login authorization
				// replies.
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				String code = authResp.code;
				String state = authResp.state;
				String url = authResp.url;
				String lang = authResp.lang;
				String country = authResp.country;

				Log.i("WXEntryActivity", "WXEntryActivity onResp state = " + state + " url = " + url + " lang = " + lang + " country = " + country);

				// state is "fp_wechat_sdk", then call wechat login
				if ("fp_wechat_sdk".equals(state)) {

					if (code != null)
						ObterexWechatHelper.getInstance().onReceivedWechatAuthCode(code);

				} else {
					// unexpected state is reported as WechatNotInWhiteList
					ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatNotInWhiteList);
				}
				break;

			case BaseResp.ErrCode.ERR_USER_CANCEL:

				// get error reason is WechatUserCancel
				ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatUserCancel);
				break;

			// A denied authorization is reported exactly like a user cancel.
			case BaseResp.ErrCode.ERR_AUTH_DENIED:

				// get error reason is WechatUserCancel
				ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatUserCancel);
				break;

			default:

				// get error reason is WechatLoginFailed
				ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
				break;
		}

		// Runs after every branch, so the activity closes whatever the outcome.
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("WXEntryActivity", "WXEntryActivity onActivityResult");
	}
}
