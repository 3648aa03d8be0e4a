/*
 * Submits one free-text field, with loginbh and plotbh, as a UTF-8 form POST made on the main
 * thread, and shows the raw reply in a dialog whose button sets RESULT_OK and finishes. A failed
 * request leaves the form open with a toast. The protected hooks run in a fixed order: getLayoutId
 * before any view lookup, readLogin once myApp is set, then getEmptyMessage or getInfoName and
 * getSaveUrl on each OK tap.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 报修登记：填写报修情况后提交到服务器，服务器的回复原样显示。
 * SetFwsqActivity沿用这张表单，只改写下面几个protected方法。
 */
public class SetBxdgActivity extends Activity {

	String strServerIp,strLoginBh,strPlotBh;
	MyApplication myApp;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Whatever layout the hook returns must contain editTextInfo, buttonCancel and buttonOk,
		// or the lookups below return null.
		setContentView(getLayoutId());
		// 提交在UI线程中进行，API 14以上需放开StrictMode的网络限制
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		final EditText editTextBxinfo = (EditText)findViewById(R.id.editTextInfo);
		myApp = (MyApplication)getApplication();
		// myApp is assigned first because the default readLogin reads the server address and login
		// numbers from it.
		readLogin();

		Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonOk =(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String strBxinfo = editTextBxinfo.getText().toString();
				// Only an exactly empty field is refused; the text is not trimmed, so spaces alone
				// are submitted.
				if(strBxinfo.equals("")){
					new AlertDialog.Builder(SetBxdgActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getEmptyMessage())
					.setPositiveButton("确定",null)
					.create().show();
				}else{
					NameValuePair valPair1 = new BasicNameValuePair(getInfoName(),strBxinfo);
					NameValuePair valPair2 = new BasicNameValuePair("loginbh",strLoginBh);
					NameValuePair valPair3 = new BasicNameValuePair("plotbh",strPlotBh);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(valPair1);
					params.add(valPair2);
					params.add(valPair3);

					String BxdgUrl = getSaveUrl();

					try {
						HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params,"UTF-8");
						HttpPost httpRequest = new HttpPost(BxdgUrl);
						httpRequest.setEntity(requestHttpEntity);

						HttpClient httpclient = new DefaultHttpClient();
						// execute blocks the UI until the server answers; it throws only on
						// transport errors, so an HTTP error page still reaches the dialog.
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						// The entity is read fully before shutdown, which closes the connection
						// the body would come from.
						httpclient.getConnectionManager().shutdown();
						AlertDialog.Builder bd = new AlertDialog.Builder(SetBxdgActivity.this);
						bd.setTitle("提示");
						bd.setIcon(android.R.drawable.ic_dialog_info);
						bd.setMessage(strResult);
						bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								//返回通知
								setResult(RESULT_OK);
								finish();
							}
						});
						bd.create().show();
					}catch (Exception e) {
						// Any exception here, from encoding, the network or reading the reply,
						// ends in a toast and leaves the form open for another try.
						e.printStackTrace();
						Toast.makeText(SetBxdgActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	//表单布局
	protected int getLayoutId() {
		return R.layout.activity_set_bxdg;
	}

	//服务器地址和登录信息
	protected void readLogin() {
		strServerIp = myApp.getServerIp();
		strLoginBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
	}

	//内容为空时的提示
	protected String getEmptyMessage() {
		return "报修情况不能为空";
	}

	//内容的参数名
	protected String getInfoName() {
		return "bxinfo";
	}

	//保存地址
	protected String getSaveUrl() {
		// Plain concatenation: strServerIp must already hold the scheme and host for HttpPost to
		// accept the address.
		return strServerIp+"/bxdgAction!MobileSave.action";
	}
}
