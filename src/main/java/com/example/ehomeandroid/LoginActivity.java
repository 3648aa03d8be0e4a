/*
 * Runs the login screen: it restores saved login fields and checkbox states from the app's private
 * preferences, validates input, and posts the credentials to the server on a background thread.
 * The worker threads report outcomes by sending numbered messages to mHandler, which runs on the
 * main thread and shows errors, the update prompt or the main screen. A successful login copies
 * the server's JSON profile into the shared MyApplication object. It then compares the server
 * version with the app version to choose between the update flow (notice, download, signature
 * check, install) and showMainActivity. showMainActivity prepares the local cart table, guided by
 * the createdb preference, before starting MainActivity and finishing.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginActivity extends Activity {

	/**
	 * Created in onCreate on the main thread, so messages sent from the login and download threads
	 * are handled there.
	 */
	private Handler mHandler;
	EditText editTextPlotBh;
	EditText editTextBh;
	EditText editTextKey;
	CheckBox checkBoxSaveKey;
	CheckBox checkBoxAutoLogin;
	// ====版本升级标志变量====
	ProgressBar mProgress;
	/**
	 * Set by showDownloadDialog; handler cases 2 and 7 cancel it, and only the download thread
	 * sends those codes, after the dialog exists.
	 */
	Dialog downloadDialog;
	/**
	 * Version from the server's "sVer" field; it is "0" until a login succeeds, and an empty
	 * server value is also turned into "0".
	 */
	String strNewVer="0";
	/**
	 * Written by the Cancel button on the main thread and read by the download loop on its own
	 * thread; reset to false before each download starts.
	 */
	boolean interceptFlag = false;
	/**
	 * Percentage computed by the download thread; message 1 copies it into mProgress.
	 */
	int progress = 0;
	// ==================
	String strBh;
	String strKey;
	String strPlotBh;
	String strSaveKey;
	String strAutoLogin;
	String strMailqj;
	String strGold;
	/**
	 * showMainActivity treats "0" as a table that may not exist, updateTable treats "1" as a table
	 * without the photo column, and both write "2", after which neither changes anything.
	 */
	String strCreateDB;
	/**
	 * Raw "iLoginPayGold" value from the login reply, handed to MainActivity as the "LoginPayGold"
	 * extra.
	 */
	String strLoginPayGold;
	
	MyApplication myApp;

	/**
	 * "1", which is also the default when the key is unset, opens FirstActivity on start; a
	 * successful login writes "0", so help shows until the first successful login.
	 */
	String strShowHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		myApp = (MyApplication) getApplication();
		final ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
		TextView textTitle= (TextView) findViewById(R.id.textTitle);
		textTitle.setText("物业圈业主版 V"+myApp.getSoftVer());
		
		// =====初始化下载处理=======
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes 1, 2 and 7 come from downloadApk; codes 3 to 6 come from checkLogin.
				switch (msg.what) {
				case 1: // 下载进度条
					mProgress.setProgress(progress);
					break;
				case 2: // 下载完成，关闭进度框并安装
					downloadDialog.cancel();
					installApk();
					break;
				case 3: // 发现新版本
					showNoticeDialog();
					break;
				case 4: // 转入主界面
					showMainActivity();
					break;
				case 5: // 检测登录失败
					progressBarWait.setVisibility(View.INVISIBLE);
					
					new XksoftAlertDialog(LoginActivity.this)
					.builder()
					.setTitle("提示").setMsg("用户名或密码不正确\r\n请重试！")
					.setPositiveButton("确定", null).show();
					break;
				case 6: // 检测登录错误返回信息
					progressBarWait.setVisibility(View.INVISIBLE);
					new XksoftAlertDialog(LoginActivity.this)
					.builder()
					.setTitle("提示").setMsg("检查用户名或密码时出现错误\r\n请重试！")
					.setPositiveButton("确定", null).show();
					break;
				case 7: // 下载取消或失败，关闭进度框并转入主界面
					downloadDialog.cancel();
					showMainActivity();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// ====取SharedPreferences=====
		strShowHelp = "1";
		// On first run the defaults leave every field empty and both checkboxes unchecked, while
		// showhelp defaults to "1".
		SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		strPlotBh = share.getString("plotbh", "");
		strBh = share.getString("loginbh", "");
		strKey = share.getString("loginkey", "");
		strShowHelp = share.getString("showhelp", "1");
		strCreateDB = share.getString("createdb", "0");
		strSaveKey = share.getString("savekey", "0");
		strAutoLogin = share.getString("autologin", "0");

		// ======初始化界面=======
		editTextPlotBh = (EditText) findViewById(R.id.editTextPlotBh);
		editTextBh = (EditText) findViewById(R.id.editTextBh);
		editTextKey = (EditText) findViewById(R.id.editTextKey);
		checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
		checkBoxSaveKey = (CheckBox) findViewById(R.id.checkBoxSaveKey);
		editTextPlotBh.setText(strPlotBh);
		editTextBh.setText(strBh);
		// The stored key fills the field only when save-key was on, so otherwise the auto-login
		// below finds an empty key and stops at the empty-key prompt.
		if (strSaveKey.equals("1")) {
			checkBoxSaveKey.setChecked(true);
			editTextKey.setText(strKey);
		} else {
			checkBoxSaveKey.setChecked(false);
		}

		if (strAutoLogin.equals("1")) {
			checkBoxAutoLogin.setChecked(true);
		} else {
			checkBoxAutoLogin.setChecked(false);
		}

		TextView buttonLogin = (TextView) findViewById(R.id.buttonLoginOk);
		TextView buttonCancel = (TextView) findViewById(R.id.buttonLoginCancel);
		TextView buttonInitkey = (TextView) findViewById(R.id.buttonInitkey);
		progressBarWait.setVisibility(View.INVISIBLE);

		buttonInitkey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, InitKeyActivity.class);
				startActivity(intent);
			}
		});

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are re-read at click time because checkLogin's thread sends these values
				// and, on success, stores them.
				strBh = editTextBh.getText().toString().trim();
				strKey = editTextKey.getText().toString().trim();
				strPlotBh = editTextPlotBh.getText().toString().trim();
				strSaveKey = checkBoxSaveKey.isChecked() ? "1" : "0";
				strAutoLogin = checkBoxAutoLogin.isChecked() ? "1" : "0";
					
				// Checks run in order: network, plot number, user number, key; the first failure
				// shows its dialog and nothing is sent.
				if (!isOpenNetwork()) {
					new AlertDialog.Builder(LoginActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("网络连接失败，请确认网络连接!")
							.setPositiveButton("确定", null).create().show();
				} else {
					if (strPlotBh.equals("")) {
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("小区编号不能为空")
								.setPositiveButton("确定", null).create().show();
					} else if (strBh.equals("")) {
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("用户编号不能为空")
								.setPositiveButton("确定", null).create().show();
					} else if (strKey.equals("")) {
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("密码不能为空")
								.setPositiveButton("确定", null).create().show();
					} else {
						Toast toast = Toast.makeText(LoginActivity.this, "正在登录，请稍候....!",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// The spinner stays visible until message 5 or 6 hides it, or
						// showMainActivity finishes the activity.
						progressBarWait.setVisibility(View.VISIBLE);
						checkLogin();
					}
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			} 
		});

		// ======如果是第一次运行软件，显示操作帮助=======
		if (strShowHelp.equals("1")) {
			Intent intent = new Intent();
			intent.setClass(this, FirstActivity.class);
			startActivity(intent);
		}

		// Repeats the click handler's checks on the restored field values; strSaveKey and
		// strAutoLogin keep the values read from preferences.
		if (strAutoLogin.endsWith("1")) {
			strBh = editTextBh.getText().toString().trim();
			strKey = editTextKey.getText().toString().trim();
			strPlotBh = editTextPlotBh.getText().toString().trim();
			if (!isOpenNetwork()) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("网络连接失败，请确认网络连接!")
						.setPositiveButton("确定", null).create().show();
			} else {
				if (strPlotBh.equals("")) {
					new AlertDialog.Builder(this).setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("小区编号不能为空")
							.setPositiveButton("确定", null).create().show();
				} else if (strBh.equals("")) {
					new AlertDialog.Builder(this).setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("用户编号不能为空")
							.setPositiveButton("确定", null).create().show();
				} else if (strKey.equals("")) {
					new AlertDialog.Builder(this).setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("密码不能为空")
							.setPositiveButton("确定", null).create().show();
				} else {
					Toast toast = Toast.makeText(this, "正在登录，请稍候....!",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					progressBarWait.setVisibility(View.VISIBLE);
					checkLogin();
				}
			}
		}
	}

	// 检测网络是否打开
	public boolean isOpenNetwork() {
		try {
			// Returns true only when an active network exists, reports itself connected and is in
			// the CONNECTED state; a missing service or any exception gives false.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	// ====升级处理====
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件版本更新");
		builder.setMessage("检测到软件有最新版本V" + strNewVer + "\r\n请下载升级安装！");
		builder.setPositiveButton("下载升级", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		// Declining skips the update and continues exactly as an up-to-date login would.
		builder.setNegativeButton("以后再说", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMainActivity();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件升级下载进度");
		final LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.progress, null);
		builder.setView(v);
		// mProgress must be assigned before downloadApk starts, because message 1 writes into it.
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setPositiveButton("取消", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only raises the flag; the download thread notices it on its next chunk, stops,
				// and sends message 7, which opens the main screen.
				interceptFlag = true;
			}
		});

		downloadDialog = builder.create();
		downloadDialog.show();
		// Cleared here, before the thread starts, so a Cancel from an earlier download cannot stop
		// this one.
		interceptFlag = false;
		downloadApk();
	}

	private void downloadApk() {
		new Thread() {
			public void run() {
				try {
					String fs_path = Environment.getExternalStorageDirectory()
							.getPath();
					// The file goes to a fixed path under external storage; installApk reads the
					// same path, so both must change together.
					File dir = new File(fs_path + "/wuyequan");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(fs_path
							+ "/wuyequan/ehomeAndroid.apk");
					URL myFileUrl;
					myFileUrl = new URL(myApp.getServerIp() + "/download/ehomeAndroid.apk");
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len;
						int total = 0;
						// The flag is checked after a chunk is read but before it is written, so
						// cancelling drops the chunk just read.
						while ((len = is.read(buffer)) != -1) {
							if (interceptFlag)
								break;
							total += len;
							// Example: 51,200 of 102,400 bytes gives 0.5 × 100 = 50.
							progress = (int) (((float) total / length) * 100);
							mHandler.sendEmptyMessage(1);
							fos.write(buffer, 0, len);
						}
					} finally {
						// The nested finally still disconnects and closes the input stream when
						// closing the output file throws.
						try {
							if (fos != null)
								fos.close();
						} finally {
							conn.disconnect();
							is.close();
						}
					}
					// A cancelled download leads to message 7 (main screen) and a finished one to
					// message 2 (install); a malformed URL or any IOException also sends 7.
					if (interceptFlag) {
						mHandler.sendEmptyMessage(7);
					} else {
						mHandler.sendEmptyMessage(2);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				}
			}
		}.start();
	}

	private void installApk() {
		String fs_path = Environment.getExternalStorageDirectory().getPath();
		File apkfile = new File(fs_path + "/wuyequan/ehomeAndroid.apk");
		// Installs only when the file exists and carries the same signing certificates as the
		// running app; otherwise nothing further happens and this screen stays open.
		if (apkfile.exists() && isSameSigner(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			startActivity(i);
			// The login screen closes once the installer has been started.
			finish();
		}
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name, has at least
	 * one signature, and its signature array equals the installed one element by element in order;
	 * a NameNotFoundException gives false.
	 */
	private boolean isSameSigner(File apkfile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showMainActivity() {
		// For "0" the cart table is looked up by name in sqlite_master and created, already
		// including the photo column, when absent; the flag then jumps straight to "2".
		if (strCreateDB.equals("0")) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					myApp.getSysDB(), null);
			
			Cursor c = db.rawQuery( "SELECT count(*) sl FROM sqlite_master WHERE type='table' AND name='cart'", null);
			if (c != null) {
				c.moveToFirst();
				// count(*) always yields exactly one row, so moveToFirst lands on it and column 0
				// holds the count.
				if (Integer.parseInt(c.getString(0)) < 1) {
					String strSql = "create table cart(id INTEGER PRIMARY KEY AUTOINCREMENT, sellerbh VARCHAR(20),sellermc VARCHAR(100),sellerphone VARCHAR(50),payrb VARCHAR(50),wzbh VARCHAR(20),wzmc VARCHAR(100),gg varchar(100),dw varchar(50),sl INTEGER,dj NUMERIC(18,2),je NUMERIC(18,2),xz INTEGER,photo VARCHAR(50),xm1 VARCHAR(100),xm2 VARCHAR(100))";
					db.execSQL(strSql);
				}
				c.close();
			}
			db.close();
			
			SharedPreferences share = this.getSharedPreferences("wuyequan", MODE_PRIVATE);
			Editor editor = share.edit();
			editor.putString("createdb", "2");
			editor.commit();
						
		} else {
			// Any other value goes to updateTable, which acts only on "1".
			updateTable();
		}
		
		// strLoginPayGold was set by checkLogin before message 3 or 4 was sent, so it is available
		// on both paths that reach here.
		Intent intent = new Intent();
		Bundle bundle = new Bundle(); 
		bundle.putString("LoginPayGold", strLoginPayGold);
		intent.putExtras(bundle);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		
		// Finishing removes the login screen from the back stack.
		finish();
	}

	
	private void checkLogin() {
		new Thread() {
			public void run() {
				try {
					String urlString = myApp.getServerIp() + "/loginAction!MobileLogin.action";
					// the key goes in the form body, not in the URL that server and proxy logs keep
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("rb", "1"));
					nameValuePairs.add(new BasicNameValuePair("plotbh", strPlotBh));
					nameValuePairs.add(new BasicNameValuePair("loginbh", strBh));
					nameValuePairs.add(new BasicNameValuePair("loginkey", strKey));

					HttpPost httpPost;
					HttpResponse httpResponse;

					String strResult = "";
					String getURL = urlString;
					httpPost = new HttpPost(getURL);
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpClient httpClient = new DefaultHttpClient();

					// postInvalidate is the view call that may be made from a non-UI thread; it
					// only requests a redraw.
					findViewById(android.R.id.content).postInvalidate();
					httpResponse = httpClient.execute(httpPost);
					strResult = EntityUtils.toString(httpResponse
							.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();

					// Any reply other than exactly "login_fail" is taken as success; preferences
					// are committed before the JSON is parsed, so they stay saved even if parsing
					// then throws and message 6 is sent.
					if (!strResult.equals("login_fail")) {
						SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
						Editor editor = share.edit();
						editor.putString("plotbh", strPlotBh);
						editor.putString("loginbh", strBh);

						// With save-key off the stored key is overwritten with an empty string.
						if (strSaveKey.equals("1"))
							editor.putString("loginkey", strKey);
						else
							editor.putString("loginkey", "");

						editor.putString("showhelp", "0");
						editor.putString("savekey", strSaveKey);
						editor.putString("autologin", strAutoLogin);
						editor.commit();
						// myApp gets the auto-login setting even though it is already in
						// preferences, so later screens can read it from the application object.
						myApp.setAutoLogin(strAutoLogin);

						JSONObject jsonobjectTest = new JSONObject(strResult);
						myApp.setPlotBh(strPlotBh);
						myApp.setPlotMc(jsonobjectTest.getString("sPlotMc"));
						myApp.setProvince(jsonobjectTest.getString("sProvince"));
						myApp.setCity(jsonobjectTest.getString("sCity"));
						myApp.setArea(jsonobjectTest.getString("sArea"));

						myApp.setWebmsgCount(jsonobjectTest.getInt("iWebmsg"));
						myApp.setYbtzCount(jsonobjectTest.getInt("iYbtz"));
						myApp.setJftzCount(jsonobjectTest.getInt("iJftz"));

						strNewVer = jsonobjectTest.getString("sVer").trim();
						myApp.setLoginBh(jsonobjectTest.getString("sBh").trim());
						myApp.setLoginName(jsonobjectTest.getString("sName").trim());
						myApp.setLoginMc(jsonobjectTest.getString("sNetmc").trim());
						myApp.setSendWebMsg(jsonobjectTest.getString("sSendWebmsg").trim());
						myApp.setUsePost(jsonobjectTest.getString("sUsePost").trim());
						myApp.setUseXxsq(jsonobjectTest.getString("sUseXxsq").trim());
						myApp.setMailQj(jsonobjectTest.getString("sMailqj").trim());
						myApp.setGroup1(jsonobjectTest.getString("sYzsjgroup1").trim());
						myApp.setGroup2(jsonobjectTest.getString("sYzsjgroup2").trim());
						myApp.setGroup3(jsonobjectTest.getString("sYzsjgroup3").trim());
						myApp.setGroup4(jsonobjectTest.getString("sYzsjgroup4").trim());
						myApp.setLogoFj(jsonobjectTest.getString("sLogofj").trim());
						myApp.setSqjgBh(jsonobjectTest.getString("sSqjgbh").trim());
						
						myApp.setWzfAppId(jsonobjectTest.getString("sWzfAppid").trim());
						myApp.setPlotZfbPartner(jsonobjectTest.getString("sPartner").trim());
						myApp.setPlotWzfPartner(jsonobjectTest.getString("sPlotWzfPartner").trim());
						myApp.setZgjZfbPartner(jsonobjectTest.getString("sZgjZfbPartner").trim());
						myApp.setZgjWzfPartner(jsonobjectTest.getString("sZgjWzfPartner").trim());
						
						myApp.setZgjQsJe(jsonobjectTest.getString("sZgjqsje").trim());
						myApp.setZgjYfJe(jsonobjectTest.getString("sZgjyfje").trim());
						
						strLoginPayGold = jsonobjectTest.getString("iLoginPayGold");
						// "sGold" must be an integer once trimmed; anything else throws
						// NumberFormatException and ends in message 6.
						myApp.setGoldCount(Integer.parseInt(jsonobjectTest.getString("sGold").trim()));
						myApp.setAdPayGoldRb(jsonobjectTest.getString("sAdPayGoldRb").trim());
						myApp.setSjAddress(jsonobjectTest.getString("sAddress"));
						myApp.setSjPhone(jsonobjectTest.getString("sPhone"));
						myApp.setSjName(jsonobjectTest.getString("sName").trim());

						if (strNewVer.equals(""))
							strNewVer = "0";
						// The 0.001 margin sets the threshold just below the server version: app
						// 1.2 with server "1.2" compares 1.2 < 1.199, false, so the main screen
						// opens; with server "1.3" it compares 1.2 < 1.299, true, so the update
						// prompt appears.
						String strTmpNewVer = Double.toString(Double.valueOf(strNewVer) - 0.001);
						// ===如果当前版本低于新版本，则转入升级===
						if (Double.parseDouble(myApp.getSoftVer()) < Double.parseDouble(strTmpNewVer)) {
							mHandler.sendEmptyMessage(3);
						} else {
							mHandler.sendEmptyMessage(4);
						}

					} else {
						// Only the exact reply "login_fail" counts as wrong credentials.
						mHandler.sendEmptyMessage(5);
					}
				} catch (Exception e) {
					// Network errors, non-JSON replies, missing JSON fields and number parse
					// errors all land here and show the generic error dialog.
					e.printStackTrace();
					mHandler.sendEmptyMessage(6);
				}
			}
		}.start();
	}
	
	//==========数据库字段更新================	
	public void updateTable()
	{
		// Requires a cart table without a photo column; it adds the column, fills it with empty
		// strings, then writes "2" so the migration runs once.
		if (strCreateDB.equals("1")) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					myApp.getSysDB(), null);
			
			String strSql = "ALTER TABLE cart ADD photo VARCHAR(50)";
			db.execSQL(strSql);
			strSql = "update cart set photo=''";
			db.execSQL(strSql);
			
			db.close();

			SharedPreferences share = this.getSharedPreferences("wuyequan", MODE_PRIVATE);
			Editor editor = share.edit();
			editor.putString("createdb", "2");
			editor.commit();

		}
	}

}
