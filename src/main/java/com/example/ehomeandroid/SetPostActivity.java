/*
 * Reuses the community-info form for posts, setting the title from the Pid extra and sending pid
 * and netmc, the latter taken from myApp.getLoginMc(), after the base parameters.
 */
package com.example.ehomeandroid;

import android.widget.TextView;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发帖或回帖：与SetXxsqActivity同一张表单，另提交pid和netmc。
 */
public class SetPostActivity extends SetXxsqActivity {

	String strNetmc,strPid;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_set_post;
	}

	// 只读Pid（"0"为发新帖，否则为所回复的主帖），BrowPostActivity只传入Pid
	@Override
	protected void readLogin() {
		strPid = getIntent().getExtras().getString("Pid");
		super.readLogin();
		// Both lookups here work because the base onCreate sets the layout and myApp before
		// calling readLogin; Pid must be present, as equals on null throws.
		strNetmc = myApp.getLoginMc();
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		if(strPid.equals("0"))
			textTitle.setText("发  帖");
		else
			textTitle.setText("回  帖");
	}

	@Override
	protected String getSaveUrl() {
		return strServerIp+"/postAction!MobileSave.action";
	}

	//loginrb之后再加pid和netmc
	@Override
	protected void addParams(List<NameValuePair> params) {
		super.addParams(params);
		params.add(new BasicNameValuePair("pid",strPid));
		params.add(new BasicNameValuePair("netmc",strNetmc));
	}
}
