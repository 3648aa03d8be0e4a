/*
 * Reuses the community-info form with its own layout and save URL, takes the server address and
 * login numbers from intent extras instead of the application, and sends no loginrb because its
 * addParams adds nothing.
 */
package com.example.ehomeandroid;

import android.os.Bundle;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 发布房产信息：与SetXxsqActivity同一张表单，登录信息由FczsActivity传入。
 */
public class SetFczsActivity extends SetXxsqActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_set_fczs;
	}

	// 服务器地址和登录信息由FczsActivity传入
	@Override
	protected void readLogin() {
		Bundle bundle = getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strLoginBh = bundle.getString("Login_Bh");
		strPlotBh = bundle.getString("Login_PlotBh");
	}

	@Override
	protected String getSaveUrl() {
		return strServerIp+"/fczsAction!MobileSave.action";
	}

	//不附加参数
	@Override
	protected void addParams(List<NameValuePair> params) {
	}
}
