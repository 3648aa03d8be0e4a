/*
 * Receives WeChat payment results: the application's shared SDK API object reads each incoming
 * intent and calls onResp, which shows a toast for the error code, records success on the
 * application and closes this screen.
 */
package com.example.ehomeandroid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.example.ehomeandroid.MyApplication;
import com.example.ehomeandroid.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	MyApplication myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		
		myApp=(MyApplication) getApplication();
			// Passes the launch intent to the SDK so it can call back onResp on this activity.
			myApp.getWzfApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest result.
		setIntent(intent);
		myApp.getWzfApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5 is the WeChat pay response type
		if (resp.getType() == 5) {
			String result ;
			switch (resp.errCode) {
			case 0:
				result = "支付成功！";
				// Only errCode 0 sets the application's payment flag; every other code leaves it
				// unchanged.
				myApp.setWzfPayOk(1);
				break;
			case -1:
				result = "支付失败！";	
				break;
			case -2:
				result = "您取消了支付！";			
				break;
			default:
				result = "支付失败t！";			
				break;
			}
			Toast.makeText(this, result,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
}
