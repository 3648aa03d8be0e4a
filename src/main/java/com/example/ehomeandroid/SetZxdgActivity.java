/*
 * Collects renovation details in a form and posts them to the server as a URL-encoded request.
 * Three fields are required and are checked in turn; only the first missing one is reported in a
 * dialog. When all are present, the form values, plus the login and plot numbers from
 * MyApplication, go to the MobileSave action under strServerIp. The request runs in the click
 * handler on the main thread, which the StrictMode policy permits. The server's reply text is
 * shown in a dialog whose confirm button sets RESULT_OK and finishes; any exception shows a toast
 * and leaves the form open.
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
import android.widget.CheckBox;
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

public class SetZxdgActivity extends Activity {
	MyApplication myApp;

	String strServerIp;
	String strLoginBh;
	String strPlotBh;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zxdg);
		// Allow network access on the main thread
		if (Build.VERSION.SDK_INT>=14) {
        	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
		myApp=(MyApplication)getApplication();
		
		final EditText editTextPhone=(EditText)findViewById(R.id.editTextPhone);
		final EditText editTextZxgs=(EditText)findViewById(R.id.editTextZxgs);
		final EditText editTextXkzh=(EditText)findViewById(R.id.editTextXkzh);
		final CheckBox checkBoxZxht=(CheckBox)findViewById(R.id.checkBoxZxht);
		final CheckBox checkBoxZxtz=(CheckBox)findViewById(R.id.checkBoxZxtz);
		final EditText editTextRqstart=(EditText)findViewById(R.id.editTextRqstart);
		final EditText editTextZxinfo=(EditText)findViewById(R.id.editTextInfo);
		
		getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strLoginBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetZxdgActivity.this.finish();
			}
		});
		
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strPhone,strZxgs,strXkzh,strZxht,strZxtz,strRqstart,strZxinfo;
				
				// Values are sent as typed, without trimming, so a field that holds only spaces
				// passes the empty checks below.
				strPhone=editTextPhone.getText().toString();
				strZxgs=editTextZxgs.getText().toString();
				strXkzh=editTextXkzh.getText().toString();
				// Each checkbox is sent as the text 是 when checked and 否 otherwise.
				if (checkBoxZxht.isChecked()) {
					strZxht="是";
				} else {
					strZxht="否";
				}
				if (checkBoxZxtz.isChecked()) {
					strZxtz="是";
				} else {
					strZxtz="否";
				}
				strRqstart=editTextRqstart.getText().toString();
				strZxinfo=editTextZxinfo.getText().toString();
				
				// Phone, then rqstart, then zxinfo are checked; zxgs and xkzh may be sent empty.
				if (strPhone.equals("")) {
					new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("联系电话不能为空")
					.setPositiveButton("确定", null)
					.create().show();					
				} else if (strRqstart.equals("")) {
					new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("进场日期不能为空")
					.setPositiveButton("确定", null)
					.create().show();					
				} else if (strZxinfo.equals("")) {
					new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("装修情况不能为空")
					.setPositiveButton("确定", null)
					.create().show();					
				} else {
					BasicNameValuePair phone=new BasicNameValuePair("phone",strPhone);
					BasicNameValuePair zxgs=new BasicNameValuePair("zxgs",strZxgs);
					BasicNameValuePair xkzh=new BasicNameValuePair("xkzh",strXkzh);
					BasicNameValuePair zxht=new BasicNameValuePair("zxht",strZxht);
					BasicNameValuePair zxtz=new BasicNameValuePair("zxtz",strZxtz);
					BasicNameValuePair rqstart=new BasicNameValuePair("rqstart",strRqstart);
					BasicNameValuePair zxinfo=new BasicNameValuePair("zxinfo",strZxinfo);
					// loginbh and plotbh come from MyApplication, not from the form, so each
					// submission carries the current login.
					BasicNameValuePair loginbh=new BasicNameValuePair("loginbh",strLoginBh);
					BasicNameValuePair plotbh=new BasicNameValuePair("plotbh",strPlotBh);
					List<NameValuePair> params=new ArrayList<NameValuePair>();
					
					params.add(phone);params.add(zxgs);params.add(xkzh);
					params.add(zxht);params.add(zxtz);params.add(rqstart);
					params.add(zxinfo);
					params.add(loginbh);params.add(plotbh);
					// strServerIp is prefixed directly, so it must already contain the scheme and
					// host for HttpPost to get an absolute URI.
					String httpUrl=strServerIp+"/zxdgAction!MobileSave.action";
					
					try {
						// UTF-8 encoding keeps the Chinese text in the form values intact in the
						// request body.
						HttpEntity httpEntity=new UrlEncodedFormEntity(params,"UTF-8");
						HttpPost httpPost=new HttpPost(httpUrl);
						httpPost.setEntity(httpEntity);
						HttpClient httpClient=new DefaultHttpClient();
						// This call blocks until the response arrives; it can run here only
						// because of the thread policy set in onCreate.
						HttpResponse httpResponse=httpClient.execute(httpPost);
						HttpEntity entity=httpResponse.getEntity();
						// The body is read in full before the connection manager is shut down,
						// since shutdown releases the connection it is read from.
						String strTmp=EntityUtils.toString(entity,"UTF-8");
						httpClient.getConnectionManager().shutdown();
						
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZxdgActivity.this);
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage(strTmp);
						// Only this button sets the result and closes the activity; cancelling the
						// dialog any other way leaves the form open.
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								SetZxdgActivity.this.setResult(RESULT_OK);
								SetZxdgActivity.this.finish();
							}
						});
						AlertDialog dialog=builder.create();
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SetZxdgActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}
