/*
 * Reuses the repair form for service requests with its own layout, empty-field message and save
 * URL, sends the text as sqinfo, and reads the server address and login numbers from intent
 * extras.
 */
package com.example.ehomeandroid;

import android.os.Bundle;

/**
 * 服务申请：与SetBxdgActivity同一张表单，登录信息由FwsqActivity传入。
 */
public class SetFwsqActivity extends SetBxdgActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_set_fwsq;
	}

	// 服务器地址和登录信息由FwsqActivity传入
	@Override
	protected void readLogin() {
		Bundle bundle = getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strLoginBh = bundle.getString("Login_Bh");
		strPlotBh = bundle.getString("Login_PlotBh");
	}

	@Override
	protected String getEmptyMessage() {
		return "服务需求不能为空";
	}

	@Override
	protected String getInfoName() {
		return "sqinfo";
	}

	@Override
	protected String getSaveUrl() {
		return strServerIp+"/fwsqAction!MobileSave.action";
	}
}
