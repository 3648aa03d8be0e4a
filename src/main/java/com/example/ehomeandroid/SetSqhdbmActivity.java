/*
 * Lets the user enter sign-up details for the activity whose code arrives in the launching
 * intent's "Sqhd_bh" extra, and posts them to the server. onCreate reads the server address, login
 * code and plot code from the application object. The OK handler then sends these four values as a
 * UTF-8 form and shows the server's reply text in a dialog whose button closes the screen.
 * returnBitMap fetches a file into a fixed folder on external storage and reuses a copy that is
 * already there.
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
import android.os.StrictMode;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SetSqhdbmActivity extends Activity {

	/**
	 * Filled once in onCreate; the OK handler reads them when it builds the form, so they are set
	 * before either button can be pressed.
	 */
	String strServerIp,strLoginBh,strPlotBh,strSqhd_bh;
	MyApplication myApp;
	private Handler mHandler;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sqhdbm);
		// From API 14 on, the thread policy is opened up so the blocking HTTP call in the OK
		// handler can run on the UI thread without StrictMode stopping it.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		final EditText editTextBz = (EditText)findViewById(R.id.editTextBz);
		myApp = (MyApplication)getApplication();
		Bundle bu = getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strLoginBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		// The launching intent must carry extras; this code is sent unchanged as the sqhdbh form
		// field.
		strSqhd_bh = bu.getString("Sqhd_bh");
		Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonOk =(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String strBz = editTextBz.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces passes and is
				// sent.
				if(strBz.equals("")){
					new AlertDialog.Builder(SetSqhdbmActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("报名人员信息不能为空")
					.setPositiveButton("确定",null)
					.create().show();
				}else{
					NameValuePair valPair1 = new BasicNameValuePair("bz",strBz);
					NameValuePair valPair2 = new BasicNameValuePair("loginbh",strLoginBh);
					NameValuePair valPair3 = new BasicNameValuePair("plotbh",strPlotBh);
					NameValuePair valPair4 = new BasicNameValuePair("sqhdbh",strSqhd_bh);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(valPair1);
					params.add(valPair2);
					params.add(valPair3);
					params.add(valPair4);

					String SqhdbmUrl = strServerIp+"/sqhdbmAction!MobileSave.action";

					try {
						HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params,"UTF-8");
						HttpPost httpRequest = new HttpPost(SqhdbmUrl);
						httpRequest.setEntity(requestHttpEntity);

						HttpClient httpclient = new DefaultHttpClient();
						// execute blocks until the reply arrives; the body is read fully as UTF-8
						// before the connection manager is shut down.
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpclient.getConnectionManager().shutdown();
						AlertDialog.Builder bd = new AlertDialog.Builder(SetSqhdbmActivity.this);
						bd.setTitle("提示");
						bd.setIcon(android.R.drawable.ic_dialog_info);
						// Whatever text the server returns is shown as-is; the HTTP status code is
						// not checked.
						bd.setMessage(strResult);
						bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						});
						bd.create().show();
						// The result is set as soon as the dialog appears, so the caller gets
						// RESULT_OK whatever the reply text says; the dialog's button then
						// finishes the activity.
						setResult(RESULT_OK);
					}catch (Exception e) {
						// Any failure is logged and a toast shown; no dialog is shown.
						e.printStackTrace();
						Toast.makeText(SetSqhdbmActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	//下载文件到SD卡并返回其Uri，已存在则直接返回
	public Uri returnBitMap(String url,String strFileName) {
		// Stays null when storage is not mounted or the download fails; otherwise it becomes a
		// file Uri under wuyequan/adtffj on external storage.
		Uri bitmap = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();

		// 判断SD卡是否已挂载
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mars_file = new File(strDir+"/wuyequan/adtffj");
			if(!mars_file.exists()){
				mars_file.mkdirs();
			}
			File mFile2 = new File(strDir+"/wuyequan/adtffj/"+strFileName);
			// An existing file with the same name is returned without checking its content, so
			// each name maps to one cached copy.
			if (mFile2.exists()){
				bitmap = Uri.fromFile(mFile2);
			}else{
				// 下载文件
				URL myFileUrl = null;
				InputStream is = null;
				FileOutputStream fos = null;
				HttpURLConnection conn = null;
				try {
					myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					fos = new FileOutputStream(mFile2);
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					bitmap = Uri.fromFile(mFile2);
				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
					// bitmap is still null only when the copy did not finish, so a partly written
					// file is removed and the next call downloads it again.
					if (bitmap == null) mFile2.delete();
				}
			}
		}else{
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return bitmap;
	}
}
