// Stand-in for the WeChat SDK's factory. There is no WeChat app here: a pay request is accepted
// but never answered, so no pay response reaches the app. Only a test may deliver one, through
// setNextResp: the next handleIntent then hands that response to its handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static BaseResp nextResp;

	// Test hook: the response the next handleIntent delivers (e.g. new BaseResp(5, 0) for paid).
	public static void setNextResp(BaseResp resp) {
		nextResp = resp;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = nextResp;
				nextResp = null;
				if (resp == null) {
					return false;
				}
				handler.onResp(resp);
				return true;
			}
		};
	}
}
