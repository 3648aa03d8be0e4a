/*
 * Edits one delivery address: the form is prefilled from extras, the three trimmed fields must be
 * non-empty, and save POSTs them with the id, plotbh and loginbh on a worker thread. The worker
 * parses the JSON reply and only posts a code to mHandler, which runs on the main thread and
 * either returns the entered values and finishes, shows the server's message, or shows a toast.
 * strName, strPhone, strAddress and strMsg are written before the post and read by the handler.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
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
import org.json.JSONObject;

/**
 * 收货地址的增加(RecId为空)和修改(RecId为地址id)。保存成功后以Name、Phone、Address返回。
 * SetGoldbuyActivity传入空的Bundle，此时按增加处理。
 */
public class SetShdzActivity extends Activity {
	MyApplication myApp;
	private Handler mHandler;
	EditText editTextName,editTextPhone,editTextAddress;
	String strId,strName,strPhone,strAddress,strMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_shdz);

		myApp = (MyApplication)getApplication();
		Bundle bundle = getIntent().getExtras();
		// With no extras at all, an empty Bundle lets every getString below fall back to "", which
		// selects add mode.
		if (bundle == null)
			bundle = new Bundle();
		// getString with a default never returns null, so strId is "" for a new address and is
		// still sent as id.
		strId = bundle.getString("RecId", "");

		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		if (strId.equals(""))
			textTitle.setText("增加收货地址");
		else
			textTitle.setText("修改收货地址");

		editTextName = (EditText)findViewById(R.id.editTextName);
		editTextPhone = (EditText)findViewById(R.id.editTextPhone);
		editTextAddress = (EditText)findViewById(R.id.editTextAddress);
		editTextName.setText(bundle.getString("RecName", ""));
		editTextPhone.setText(bundle.getString("RecPhone", ""));
		editTextAddress.setText(bundle.getString("RecAddress", ""));

		// 1保存成功，2服务器拒绝，3出错
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The handler was created on the main thread in onCreate, so these UI calls run
				// there even though save posts from a worker.
				switch (msg.what) {
				case 1:
					Intent intent = new Intent();
					Bundle bl = new Bundle();
					// These are the trimmed values the user saved, not the extras the form was
					// opened with.
					bl.putString("Name", strName);
					bl.putString("Phone", strPhone);
					bl.putString("Address", strAddress);
					intent.putExtras(bl);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 2:
					new XksoftAlertDialog(SetShdzActivity.this).builder()
					.setTitle("提示")
					.setMsg(strMsg)
					.setPositiveButton("确定", null).show();
					break;
				case 3:
					Toast.makeText(SetShdzActivity.this, "保存收货地址失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonOk = (Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming makes whitespace-only input fail the checks below, and the trimmed text
				// is what gets saved and returned.
				strName = editTextName.getText().toString().trim();
				strPhone = editTextPhone.getText().toString().trim();
				strAddress = editTextAddress.getText().toString().trim();
				// Fields are checked in order, so only the first empty one is reported.
				if (strName.equals("")) {
					new XksoftAlertDialog(SetShdzActivity.this).builder()
					.setTitle("提示")
					.setMsg("收货人不能为空！")
					.setPositiveButton("确定", null).show();
				} else if (strPhone.equals("")) {
					new XksoftAlertDialog(SetShdzActivity.this).builder()
					.setTitle("提示")
					.setMsg("收货人电话不能为空！")
					.setPositiveButton("确定", null).show();
				} else if (strAddress.equals("")) {
					new XksoftAlertDialog(SetShdzActivity.this).builder()
					.setTitle("提示")
					.setMsg("收货人地址不能为空！")
					.setPositiveButton("确定", null).show();
				} else {
					save();
				}
			}
		});
	}

	//保存到服务器，回复为{"sSuccess":"true"|"false","sMsg":"..."}
	public void save() {
		new Thread() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", strId));
					params.add(new BasicNameValuePair("name", strName));
					params.add(new BasicNameValuePair("phone", strPhone));
					params.add(new BasicNameValuePair("address", strAddress));
					params.add(new BasicNameValuePair("plotbh", myApp.getPlotBh()));
					params.add(new BasicNameValuePair("loginbh", myApp.getLoginBh()));
					String baseUrl = myApp.getServerIp() + "/shdzAction!MobileSave.action";
					HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
					HttpPost httpPost = new HttpPost(baseUrl);
					httpPost.setEntity(httpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					// A reply that is not JSON, or lacks sSuccess, throws and falls into the
					// catch, giving code 3.
					JSONObject jsonobject = new JSONObject(resultString);
					// Only the exact string true counts as success; any other value, such as TRUE,
					// is treated as a refusal.
					if (jsonobject.getString("sSuccess").equals("true")) {
						mHandler.sendEmptyMessage(1);
					} else {
						// strMsg is set before the message is sent, so the handler already sees it
						// when it runs.
						strMsg = jsonobject.getString("sMsg");
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Network, encoding and JSON errors all end here.
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
}
