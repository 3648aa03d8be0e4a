/*
 * Shows a community event from the Intent extras and lets the user sign up for it. The sign-up
 * button and the "already signed up" label both start hidden. CheckBm asks the server on a
 * background thread whether this login is already registered. It posts message 1 (show the label)
 * or 2 (show the button) to mHandler. A successful return from SetSqhdbmActivity switches to the
 * label directly. returnBitMap downloads a file into a folder under external storage, reusing a
 * copy that already exists.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BrowSqhdActivity extends Activity {
	ImageView imgPhoto;
	TextView textTitle;
	MyApplication myApp;
	float nScale;
	int nScreenWidth;
	int nScreenHeight;
	String strTitle;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	String strSqjgBh;
	String strSqhd_bh;
	String strMessage;

	Dialog waitDialog; // 等待对话框
	private Handler mHandler;
	TextView textViewYbm;
	Button buttonBm;
	/**
	 * Set by CheckBm's thread to 1 when the server reports the user as signed up, otherwise 0.
	 */
	int nYbm = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_sqhd);

		myApp = (MyApplication) this.getApplication();

		Bundle bundle = this.getIntent().getExtras();
		strSqjgBh = myApp.getSqjgBh();
		strTitle = bundle.getString("Title");
		strMessage = bundle.getString("Message");
		strSqhd_bh = bundle.getString("Sqhd_bh");
		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		textViewYbm = (TextView) this.findViewById(R.id.textViewYbm);
		textViewYbm.setVisibility(View.GONE);

		// Runs on the UI thread; message 1 marks the event as joined and message 2 offers the
		// sign-up button.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					buttonBm.setVisibility(View.INVISIBLE);
					textViewYbm.setVisibility(View.VISIBLE);
					break;
				case 2:
					buttonBm.setVisibility(View.VISIBLE);
					textViewYbm.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			};
		};

		ImageButton buttonClose = (ImageButton) this
				.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrowSqhdActivity.this.finish();
			}
		});

		buttonBm = (Button) this.findViewById(R.id.buttonBm);
		// Stays hidden until CheckBm answers, so a failed request leaves neither the button nor
		// the label visible.
		buttonBm.setVisibility(View.INVISIBLE);
		buttonBm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Sqhd_bh", strSqhd_bh);
				intent.putExtras(bundle);
				intent.setClass(BrowSqhdActivity.this,
						SetSqhdbmActivity.class);
				startActivityForResult(intent, 101);
			}
		});

		TextView textViewTitle = (TextView) this
				.findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);

		TextView textViewRqzd = (TextView) this
				.findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(bundle.getString("Rqzd"));

		TextView textViewFbdw = (TextView) this
				.findViewById(R.id.textViewFbdw);
		textViewFbdw.setText("发布单位:" + bundle.getString("Fbdw"));

		TextView textViewRq = (TextView) this.findViewById(R.id.textViewRq);
		textViewRq.setText(bundle.getString("Rq"));

		TextView textViewAddress = (TextView) this
				.findViewById(R.id.textViewAddress);
		textViewAddress.setText(bundle.getString("Address"));

		TextView textViewMessage = (TextView) this
				.findViewById(R.id.textViewMessage);
		textViewMessage.setText("    " + strMessage);

		CheckBm();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the sign-up screen is taken as a completed sign-up, so the UI switches
		// without asking the server again.
		if (resultCode == RESULT_OK && requestCode == 101) {
			buttonBm.setVisibility(View.INVISIBLE);
			textViewYbm.setVisibility(View.VISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 向服务器查询是否已报名
	public void CheckBm() {
		new Thread() {
			public void run() {
				try {
					// The query combines the server address, community, plot and login numbers
					// from MyApplication with this event's number; the values are concatenated
					// without URL encoding.
					String baseUrl = myApp.getServerIp()
							+ "/sqhdbmAction!MobileCheckBm.action?sqjgbh="
							+ strSqjgBh + "&plotbh=" + myApp.getPlotBh()
							+ "&loginbh=" + myApp.getLoginBh() + "&sqhdbh="
							+ strSqhd_bh;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String strValue = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					// The body is fully read before shutdown, so releasing the connection manager
					// here does not lose the response.
					httpClient.getConnectionManager().shutdown();
					// Only an exact "1" counts as signed up; any other body, including whitespace
					// around it, shows the sign-up button.
					if (strValue.equals("1")) {
						nYbm = 1;
						mHandler.sendEmptyMessage(1);
					} else {
						nYbm = 0;
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 从网络上下载图片并扩展名保存名的方法
	public Uri returnBitMap(String url, String filename) {
		Uri uri = null;
		String strDir = android.os.Environment.getExternalStorageDirectory()
				.getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File baseDir = new File(strDir + "/wuyequan/");
			File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/"
					+ filename);
			// Canonical comparison rejects a directory or file name whose ".." parts lead outside
			// the base folder, before any folder is created.
			if (!isWithin(baseDir, mars_file) || !isWithin(baseDir, file)) {
				return null;
			}

			// 判断文件夹是否存在
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}

			// 存在不下载
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();

					fos = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) {
						conn.disconnect();
					}
					// A null uri here means the copy failed, so the partial file is removed and a
					// later call downloads it again.
					if (uri == null) {
						file.delete();
					}
				}
			}
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return uri;
	}

	/**
	 * True when target is base itself or lies beneath it after canonical resolution. The trailing
	 * separator stops a sibling such as "wuyequanX" from matching, and an IOException counts as
	 * outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
