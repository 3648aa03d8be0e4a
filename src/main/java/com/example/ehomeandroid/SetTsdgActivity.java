/*
 * Collects a complaint target and description and posts them to the server, with a picker that
 * fills the target field from a staff list fetched in the background. onCreate starts GetZg, whose
 * thread loads names into strXmList, sets nZgCount and bGetZg, and reports to mHandler with
 * message 2 on success or 3 on failure. SelZg shows the picker at once when the list is ready.
 * Otherwise it sets bWaitShowSelZgDialog and shows a wait toast, and the handler later opens the
 * picker or shows an error. returnBitMap caches a downloaded file on external storage.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetTsdgActivity extends Activity {

	EditText editTextTsdx;
	String strServerIp,strLoginBh,strPlotBh,strXzjg;
	MyApplication myApp;
	private Handler mHandler;
	/**
	 * Holds staff names from the last fetch; only the first nZgCount entries are meaningful. A
	 * larger array replaces it when a reply has more than 100 entries.
	 */
	String[] strXmList = new String[100];
	/**
	 * True only after a fetch has finished filling strXmList; SelZg shows the picker only when it
	 * is set.
	 */
	boolean bGetZg;
	/**
	 * Number of loaded names; it is set to -1 after a failed fetch, which SelZg uses as its cue to
	 * start a new one.
	 */
	int nZgCount;
	/**
	 * Set while a picker request waits on a fetch; it makes SelZg ignore further taps and tells
	 * the handler whether to react to the result.
	 */
	boolean bWaitShowSelZgDialog = false;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tsdg);
		// Opened up so the form POST in the OK handler can block the UI thread without StrictMode
		// stopping it.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		editTextTsdx = (EditText)findViewById(R.id.editTextTsdx);
		final EditText editTextTsinfo = (EditText)findViewById(R.id.editTextInfo);
		bGetZg = false;
		nZgCount = 0;
		myApp = (MyApplication)getApplication();
		getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strLoginBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		
		// 员工资料获取完成后，若用户在等待则弹出选择框
		mHandler = new Handler() {
			public void handleMessage(Message msg) { 
				switch (msg.what) {
				// The handler is built on the UI thread, so the dialog can be shown here; message
				// 2 opens the picker only if the user asked for it while the fetch ran.
				case 2:				
					if(bWaitShowSelZgDialog){
						bWaitShowSelZgDialog = false;SelZg();
					}
					break;
				// Message 3 shows the error only to a waiting user, so a failed fetch at startup
				// stays silent until the picker is requested.
				case 3:
					if(bWaitShowSelZgDialog){
						bWaitShowSelZgDialog = false;
						Toast.makeText(SetTsdgActivity.this,"获取员工资料失败，请稍后重试", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
					
		Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonOk =(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String strTsdx = editTextTsdx.getText().toString();
				String strTsinfo = editTextTsinfo.getText().toString();
				// The target is checked first, so when both fields are empty only the target
				// message appears.
				if(strTsdx.equals("")){
					new AlertDialog.Builder(SetTsdgActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("投诉对象不能为空")
					.setPositiveButton("确定",null)
					.create().show();
				}else
				if(strTsinfo.equals("")){
					new AlertDialog.Builder(SetTsdgActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("投诉情况不能为空")
					.setPositiveButton("确定",null)
					.create().show();
				}else{
					NameValuePair valPair1 = new BasicNameValuePair("tsdx",strTsdx);
					NameValuePair valPair2 = new BasicNameValuePair("tsinfo",strTsinfo);
					NameValuePair valPair3 = new BasicNameValuePair("loginbh",strLoginBh);
					NameValuePair valPair4 = new BasicNameValuePair("plotbh",strPlotBh);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(valPair1);
					params.add(valPair2);
					params.add(valPair3);
					params.add(valPair4);

					String TsdgUrl = strServerIp+"/tsdgAction!MobileSave.action";

					try {
						HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params,"UTF-8");
						HttpPost httpRequest = new HttpPost(TsdgUrl);
						httpRequest.setEntity(requestHttpEntity);

						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpclient.getConnectionManager().shutdown();
						AlertDialog.Builder bd = new AlertDialog.Builder(SetTsdgActivity.this);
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
						e.printStackTrace();
						// Covers encoding, network and read errors; both fields keep their text so
						// the user can press OK again.
						Toast.makeText(SetTsdgActivity.this,"投诉提交失败，请检查网络", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		Button buttonSel =(Button)findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SelZg();
			}
		});	
		// The fetch starts at once so the list is usually ready before the picker button is
		// pressed.
		GetZg();
	}

	public void SelZg(){
		// While a wait is pending, further taps do nothing until the handler clears the flag.
		if(!bWaitShowSelZgDialog){
			if(bGetZg){
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("请选择员工");
				builder.setIcon(android.R.drawable.ic_dialog_info);

				// Copies only the loaded names; strXmList may have more slots and the rest are blank.
				String[] strTmpList = new String[nZgCount];
				for(int i=0;i<nZgCount;i++){
					strTmpList[i]=strXmList[i];
				}
				// Preselects the first name to match checked item 0, so confirming without a tap
				// still fills the field; with no names it stays empty.
				strXzjg = "";if(nZgCount >=1){ strXzjg = strTmpList[0]; }
				builder.setSingleChoiceItems(strTmpList,0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes strTmpList, whose entries are the same as the first
						// nZgCount entries of strXmList.
						strXzjg = strXmList[which];
					}
				});
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editTextTsdx.setText(strXzjg);
					}
				});
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			}else{
				bWaitShowSelZgDialog = true;
				// Only a failed earlier fetch (count -1) starts a new one; a fetch still running
				// leaves the count at 0, and the request just waits for its message.
				if(nZgCount < 0){ GetZg(); }
				Toast temp = Toast.makeText(SetTsdgActivity.this,"正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
				temp.setGravity(Gravity.CENTER, 0, 0);
				temp.show();
			}
		}
	}

	public void GetZg() {
		new Thread() {
			public void run() {
				try {
					// Reset before the request so SelZg treats the list as not ready while this
					// thread runs.
					bGetZg = false;
					nZgCount = 0;
					// plotbh is appended to the query string without URL encoding.
					String strUrl = strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;
					HttpGet httpRequest = new HttpGet(strUrl);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse;
					httpResponse = httpclient.execute(httpRequest);
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpclient.getConnectionManager().shutdown();
					// The reply must be a JSON array of objects that each have a "name" key; a
					// parse error or missing key goes to the catch and sends message 3.
					JSONArray jsonarray = new JSONArray(strResult);

					// Example: a reply with 120 entries gets a new 120-slot array, slots 0 to 99
					// are blanked, and all 120 are filled below. A reply with 30 entries keeps the
					// 100 slots, blanks them all, fills 30 and sets nZgCount to 30.
					if (jsonarray.length() > strXmList.length) { strXmList = new String[jsonarray.length()]; }
					for (int i = 0; i < 100; i++) {strXmList[i]="";}
					nZgCount = jsonarray.length();
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						strXmList[i]= jsonobject.getString("name").trim();						
					}

					// Set only after the list is filled and before the message is sent, so the
					// handler sees complete data. On any exception message 3 is sent and bGetZg
					// stays false.
					bGetZg = true;
					Message msg = mHandler.obtainMessage(2);
					mHandler.sendMessage(msg);
				}catch (Exception e) {
					e.printStackTrace();
					// -1 marks the failure so the next SelZg call starts a fresh fetch.
					nZgCount = -1;
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	//下载文件到SD卡并返回其Uri，已存在则直接返回
	public Uri returnBitMap(String url,String strFileName) {
		// Stays null when storage is not mounted or the download fails; an existing file of the
		// same name under wuyequan/adtffj is returned without downloading again.
		Uri bitmap = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();

		// 判断SD卡是否已挂载
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mars_file = new File(strDir+"/wuyequan/adtffj");
			if(!mars_file.exists()){
				mars_file.mkdirs();
			}
			File mFile2 = new File(strDir+"/wuyequan/adtffj/"+strFileName);
			if (mFile2.exists()){
				bitmap = Uri.fromFile(mFile2);
			}else{
				// 下载文件
				URL myFileUrl = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					fos = new FileOutputStream(mFile2);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					bitmap = Uri.fromFile(mFile2);
				}catch (IOException e) {
					// Only IOException is caught; both streams are closed and the partial file is
					// deleted, so a later call downloads it again.
					e.printStackTrace();
					try { if(is != null) is.close(); } catch (IOException e2) {}
					try { if(fos != null) fos.close(); } catch (IOException e2) {}
					mFile2.delete();
				}
			}
		}else{
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return bitmap;
	}
}
