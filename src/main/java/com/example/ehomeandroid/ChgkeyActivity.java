/*
 * Lets the logged-in user set a new password. The two entries must be non-empty and equal, and
 * then a form POST is sent on the main thread, which the StrictMode setting allows. The server's
 * reply text is shown in a dialog, and pressing its button closes the screen.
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

public class ChgkeyActivity extends Activity {

	MyApplication myApp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chgkey);
		// Without this, the POST in the OK handler would be rejected on newer Android versions,
		// since it runs on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication) getApplication();
		Bundle bundle = this.getIntent().getExtras();

		final EditText editTextKey1 = (EditText) findViewById(R.id.editTextKey1);
		final EditText editTextKey2 = (EditText) findViewById(R.id.editTextKey2);

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChgkeyActivity.this.finish();
			}
		});

		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strKey1=editTextKey1.getText().toString();
				String strKey2=editTextKey2.getText().toString();
				// Checks run in order (empty new password, empty confirmation, mismatch), and only
				// the first failing check is reported.
				if (strKey1.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChgkeyActivity.this);
					builder.setTitle("提示");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage("新密码不能为空!");
					builder.setPositiveButton("确定", null);
					builder.create().show();
				} else if (strKey2.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChgkeyActivity.this);
					builder.setTitle("提示");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage("确认密码不能为空!");
					builder.setPositiveButton("确定", null);
					builder.create().show();
				} else if (!strKey1.equals(strKey2)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChgkeyActivity.this);
					builder.setTitle("提示");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage("新密码与确认密码不一致！");
					builder.setPositiveButton("确定", null);
					builder.create().show();
				}else{
					// The form sends the new password together with the user and plot numbers from
					// MyApplication, a fixed loginrb of "2" and an empty wygsbh.
					BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("loginkey", strKey1);
					BasicNameValuePair basicNameValuePair2 = new BasicNameValuePair("loginbh", myApp.getLoginBh());
					BasicNameValuePair basicNameValuePair3 = new BasicNameValuePair("plotbh", myApp.getPlotBh());
					BasicNameValuePair basicNameValuePair4 = new BasicNameValuePair("loginrb", "2");
					BasicNameValuePair basicNameValuePair5 = new BasicNameValuePair("wygsbh", "");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(basicNameValuePair1);
					nameValuePairs.add(basicNameValuePair2);
					nameValuePairs.add(basicNameValuePair3);
					nameValuePairs.add(basicNameValuePair4);
					nameValuePairs.add(basicNameValuePair5);
					String mUrl = myApp.getServerIp()+ "/chgkeyAction!MobileChgKey.action";
					HttpEntity httpEntity;
					try {
						httpEntity = new UrlEncodedFormEntity(nameValuePairs,
								"UTF-8");
						HttpPost httpPost = new HttpPost(mUrl);
						httpPost.setEntity(httpEntity);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpPost);
						String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChgkeyActivity.this);
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						// The server's reply text is shown as it stands, whether it reports
						// success or not, and the screen closes only when the button is pressed.
						builder.setMessage(resultString);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							dialog.dismiss();
							ChgkeyActivity.this.finish();
						}
					});
					builder.create().show();	
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(ChgkeyActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}
