/*
 * Shows a searchable, paged contact list loaded as JSON from the server, plus an optional
 * advertisement image cached on external storage. onCreate builds the adapter and a main-thread
 * Handler, then calls ListZl, which fetches page nCurrentPage on a worker thread and posts the
 * rows back as message 2 (replace the list), 4 (append to it) or 3 (failure). Pull-to-refresh and
 * the search dialog reset nCurrentPage to 1 before calling ListZl, while load-more increments it
 * first. nCurrentPage, nTotalPage and strFind are shared between the UI thread and the worker
 * threads.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Runs on the main thread. Message what 1 carries the ad image URI, 2 replaces the list with a
	 * first page, 3 reports a failed request, and 4 appends a later page; arg1 holds a page
	 * number.
	 */
	private Handler mHandler;
	String strAd_Fj;
	String strAd_Url;
	String strFind;
	/**
	 * Backs listItemAdapter and is changed only inside mHandler, so the adapter is only notified
	 * of changes made on the main thread.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();// 存放文字、图片信息
	SimpleAdapter listItemAdapter;
	Dialog waitDialog;
	MyApplication myApp;
	String strServerIp;
	String strBh;
	String strPlotBh;
	/**
	 * Written by the worker thread from the response's iTotalPage. It stays 0 until the first
	 * response arrives, so an early load-more stops at once because 1 >= 0.
	 */
	int nTotalPage;
	/**
	 * The page last requested or confirmed. onLoadMore raises it before the request, and handler
	 * case 3 may lower it again.
	 */
	int nCurrentPage;
	TextView textTitle;
	String strKey;

	XListView listViewZl;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		// Relaxes the main thread's StrictMode policy on SDK versions above 13.
		if (Build.VERSION.SDK_INT > 13) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication) getApplication();
		Bundle bundle = getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();

		nCurrentPage = 1;

		strFind = "";

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));

		// Keys map to row views by position, so "title" fills textViewItemTitle and "web" fills
		// textViewItemWeb. The "id" and "message" entries are never shown in a row, but item
		// clicks read "message".
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itemcontact, new String[] { "title", "phone",
						"mobile", "email", "qq", "address", "web" },
				new int[] { R.id.textViewItemTitle, R.id.textViewItemPhone,
						R.id.textViewItemMobile, R.id.textViewItemEmail,
						R.id.textViewItemQq, R.id.textViewItemAddress,
						R.id.textViewItemWeb });

		// 广告附件文件名
		strAd_Fj = "";
		strAd_Url = "";

		// 显示广告
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}
					break;
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();
					// Takes the page number the server reported, not the one that was requested.
					nCurrentPage = msg.arg1;
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					Toast.makeText(ContactActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					// Rolls back a failed load-more. For example, if nCurrentPage went from 2 to 3
					// and the page 3 request fails, arg1 is 3 and nCurrentPage drops back to 2, so
					// the next load-more asks for page 3 again. A failed page 1 request changes
					// nothing.
					if (msg.arg1 > 1 && nCurrentPage == msg.arg1)
						nCurrentPage = msg.arg1 - 1;
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				case 4:
					if (waitDialog != null)
						waitDialog.cancel();
					nCurrentPage = msg.arg1;
					// Appends, unlike case 2.
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The download thread starts only when an attachment file name is set; otherwise the image
		// view is hidden.
		if (!strAd_Fj.equals("")) {
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;

					// 下载广告
					{
						String strImageFj;
						strImageFj = strServerIp + "/adtffj/" + strAd_Fj;
						msg.obj = returnBitMap(strImageFj, strAd_Fj);
					}

					// returnBitMap returns null when storage is missing or the download fails, and
					// then no message is posted.
					if (msg.obj != null)
						mHandler.sendMessage(msg);
				}
			}.start();
		} else {
			imageViewAd.setVisibility(View.GONE);
		}

		imageViewAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The link opens through ACTION_VIEW only when a URL is set.
				if (!strAd_Url.equals("")) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction(Intent.ACTION_VIEW);
					ContactActivity.this.startActivity(intent);
				}
			}
		});

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText editMc = new EditText(ContactActivity.this);
				// The id lets the positive-button listener find this EditText again through the
				// dialog.
				editMc.setId(R.id.editTextFind);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ContactActivity.this);
				builder.setTitle("请输入名称");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(editMc);
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 查询选择条件--名字
								EditText editFind = (EditText) ((AlertDialog) dialog)
										.findViewById(R.id.editTextFind);
								strFind = editFind.getText().toString();
								dialog.dismiss();

								// Returns to page 1 so that the reply arrives as message 2 and
								// replaces the current list.
								nCurrentPage = 1;
								ListZl();
							}
						});
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);

		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is shifted down by one before indexing listItem, and
				// positions at or past its size are only logged.
				int index = position - 1;
				if (index >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					String strTitle = listItem.get(index).get("title")
							.toString(); // 主题
					String strMessage = listItem.get(index).get("message")// 内容
							.toString();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ContactActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					builder.setPositiveButton("关  闭", null);
					builder.create().show();
				}
			}
		});

		ListZl();
	}

	public void ListZl() {
		// 工作子线程
		final int nRequestPage = nCurrentPage;
		new Thread() {
			public void run() {
				try {
					String strUrl;
					String strJsonData = "";

					// Encodes twice. A space becomes "+" and then "%2B"; a UTF-8 byte becomes
					// "%E4" and then "%25E4".
					String strTmpFind = URLEncoder.encode(
							URLEncoder.encode(strFind, "UTF-8"), "UTF-8");

					strUrl = strServerIp
							+ "/phonebookAction!MobileList.action?plotbh="
							+ strPlotBh + "&find=" + strTmpFind
							+ "&pageindex=" + Integer.toString(nRequestPage);
					HttpGet httpRequest = new HttpGet(strUrl);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					strJsonData = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
					httpclient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(strJsonData);

					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					final int nPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");

					// pageItems holds only the page just fetched; the handler copies it into
					// listItem on the main thread.
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();

					// A missing key makes getString or getInt throw, and the catch below then
					// reports the whole page as failed.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);

						String strId = Integer.toString(jsonobject.getInt("id"));// id
						String strTitle = jsonobject.getString("mc");// mc
						// Joins every field on its own CRLF-separated line for the detail dialog,
						// while the row entries below each hold one labelled field.
						String strMessage = "电话:"
								+ jsonobject.getString("phone")
								+ "\r\n手机:"
								+ jsonobject.getString("mobile")
								+ "\r\n邮箱:"
								+ jsonobject.getString("email")
								+ "\r\nQQ  :"
								+ jsonobject.getString("qq")
								+ "\r\n地址:"
								+ jsonobject.getString("address")
								+ "\r\n网址:" + jsonobject.getString("web");

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("phone", "电话:"
								+ jsonobject.getString("phone"));
						map.put("mobile", "手机:"
								+ jsonobject.getString("mobile"));
						map.put("email", "邮箱:"
								+ jsonobject.getString("email"));
						map.put("qq", "QQ:" + jsonobject.getString("qq"));
						map.put("address", "地址:"
								+ jsonobject.getString("address"));
						map.put("web", "网址:" + jsonobject.getString("web"));
						map.put("message", strMessage);
						pageItems.add(map);
					}

					// The reply type depends on the page the server reported. Page 1 replaces the
					// list and any other page appends.
					if (nPage == 1)
						mHandler.obtainMessage(2, nPage, 0, pageItems).sendToTarget();
					else
						mHandler.obtainMessage(4, nPage, 0, pageItems).sendToTarget();

				} catch (Exception e) {
					// Network, HTTP-parsing and JSON errors all end here and are sent as message 3
					// with the requested page.
					e.printStackTrace();
					mHandler.obtainMessage(3, nRequestPage, 0).sendToTarget();
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Caches the file under wuyequan/adtffj on external storage, keyed by filename, and returns an
	 * existing copy without downloading. Otherwise it streams the URL into the file with a
	 * 5-second connect timeout. It returns null when storage is not mounted or an IOException
	 * occurs.
	 */
	public Uri returnBitMap(String url, String filename) {
		Uri imageUri = null;
		URL myFileUrl = null;

		String strDir = Environment.getExternalStorageDirectory().getPath();

		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			File mars_file = new File(strDir + "/wuyequan/adtffj");
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}

			File f = new File(strDir + "/wuyequan/adtffj/" + filename);
			if (f.exists()) {
				imageUri = Uri.fromFile(f);
			} else {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					fos = new FileOutputStream(f);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					imageUri = Uri.fromFile(f);
				} catch (IOException e) {
					e.printStackTrace();
					try { if (is != null) is.close(); } catch (IOException e2) { }
					try { if (fos != null) fos.close(); } catch (IOException e2) { }
					// Deletes the partly written file so that a later call does not treat it as a
					// cached copy.
					f.delete();
				}
			}
		} else {
			// returnBitMap runs on a worker thread, so the Toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ContactActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		return imageUri;
	}

	@Override
	public void onRefresh() {
		// Page 1 comes back as message 2, which replaces the list instead of appending to it.
		nCurrentPage = 1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// Stops at the last page. For example, nCurrentPage 3 with nTotalPage 3 makes no request.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		// Raised before the request; handler case 3 lowers it again if this page fails.
		nCurrentPage++;
		ListZl();
	}
}
