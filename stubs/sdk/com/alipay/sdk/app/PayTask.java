// Stand-in for the Alipay SDK's PayTask. There is no Alipay app here: every payment comes back
// cancelled by the user (6001). Only a test may make it pay, through setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String nextResult;

	// Test hook: the result string the next pay() returns.
	public static void setNextResult(String result) {
		nextResult = result;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		String result = nextResult;
		nextResult = null;
		if (result != null) {
			return result;
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
