/*
 * Shows a paged list of listings fetched as JSON from the server, with an optional ad image above
 * it. Worker threads do every network and file step and report back through mHandler, which runs
 * on the main thread and alone touches the list and views. Message 3 replaces the list with page
 * one, 5 appends a later page, 4 reports failure, 1 shows the ad thumbnail, 8 shows the gold toast
 * and 9 opens the large ad image. Pull-to-refresh and load-more call ListZl with nCurrentPage, and
 * a click on the ad calls payGold, which keeps a per-ad date in SharedPreferences.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FzzsActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * The adapter is bound to this exact list, so the handler changes it in place with clear and
	 * addAll rather than replacing the reference.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();;
	SimpleAdapter listItemAdapter;
	ArrayList<HashMap<String, Object>> listItemPage = new ArrayList<HashMap<String, Object>>();
	XListView listViewZl;
	TextView textTitle;
	Dialog waitDialog;
	MyApplication myApp;
	private Handler mHandler;
	/**
	 * nCurrentPage and nTotalPage are set from the server's reply in the handler; onLoadMore
	 * compares them to decide whether another page exists.
	 */
	int nCurrentPage;
	int nTotalPage;
	int nScreenWidth;
	int nScreenHeight;
	String strImageURI;
	String strMkmc;
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
	String strAdPayGoldRb;
	int nPayGold;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fzzs);
		// Permits every operation on this thread under StrictMode on API levels above 13.
		if (android.os.Build.VERSION.SDK_INT > 13) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication) this.getApplication();

		Bundle bundle = this.getIntent().getExtras();

		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		// The launching intent must carry extras; if it has none, bundle is null and this call
		// throws.
		strMkmc = bundle.getString("Mkmc");
		nCurrentPage = 1;

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));

		/* 生成适配器的项目与动态列表对应 */
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.itemfzzs, new String[] { "title", "message", "rqzd" }, new int[] { R.id.textViewItemTitle,
				R.id.textViewItemMessage, R.id.textViewItemRqzd });

		// 获取屏幕的宽和高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;

		// These extras must be present, even when empty, because later code calls equals on them.
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;

		// 重新绘制广告按钮
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		// Created on the main thread, so every message sent from the worker threads below is
		// handled there, where views and the adapter may be changed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// obj is the file Uri returned by returnBitMap for the thumbnail.
				case 1:
					imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					break;
				// arg1 is the server's current page, arg2 its total page count, and obj the parsed
				// rows of the first page.
				case 3:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					nCurrentPage = msg.arg1;
					nTotalPage = msg.arg2;
					listItemPage = (ArrayList<HashMap<String, Object>>) msg.obj;
					listItem.clear();
					listItem.addAll(listItemPage);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 4:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					Toast.makeText(FzzsActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				// A later page is appended after the rows already shown.
				case 5:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					nCurrentPage = msg.arg1;
					nTotalPage = msg.arg2;
					listItemPage = (ArrayList<HashMap<String, Object>>) msg.obj;
					listItem.addAll(listItemPage);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				// nPayGold is written by payGold's thread before it sends this message, so the
				// toast shows that count.
				case 8:
					Toast toast = new Toast(getApplicationContext());
					View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);
					ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
					image.setImageResource(R.drawable.gold); // 设置图片
					TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
					txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					break;
				// obj is the cached Uri of the large ad image, passed on with the server and plot
				// values.
				case 9:
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle);
					intent.setClass(FzzsActivity.this, BrowPhotoActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The thumbnail is downloaded off the main thread; a message is sent only when
		// returnBitMap returns a Uri, so on failure the image view stays empty.
		if (!strAd_Fj.equals("")) {
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					String strImageFj = strServerIp + "/adtffj/" + strAd_Fj;
					msg.obj = returnBitMap(strImageFj, strAd_Fj);
					if (msg.obj != null) {
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			imageViewAd.setVisibility(View.GONE);
		}

		imageViewAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs on every click; payGold's own checks decide whether a reward request is
				// sent.
				payGold();
				if (!strAd_Url.equals("")) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction(intent.ACTION_VIEW);
					startActivity(intent);
				} else {
					// With no ad URL, the large image is fetched and cached under "big" plus the
					// thumbnail name, e.g. "a.jpg" is requested as server/adtffj/biga.jpg and
					// saved as biga.jpg.
					if (!strAd_Fjbig.equals("")) {
						new Thread() {
							public void run() {
								Message msg = new Message();
								msg.what = 9;
								String strImageFj = strServerIp + "/adtffj/big" + strAd_Fj;
								msg.obj = returnBitMap(strImageFj, "big" + strAd_Fj);
								if (msg.obj != null) {
									mHandler.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		// 设置上拉加载更多或者下拉刷新是否可用
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		// 设置监听器
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new XListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list header occupies position 0
				int nIndex = position - 1;
				// Rows past the data are ignored, so only a real item is read.
				if (nIndex >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					// Every key read here must have been stored by ListZl; a missing key would
					// make toString throw.
					String strTitle = listItem.get(nIndex).get("title").toString();
					String strMessage = listItem.get(nIndex).get("message").toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Title", strTitle);
					bundle.putString("Message", strMessage);
					bundle.putString("Rqzd", listItem.get(nIndex).get("rqzd").toString());
					bundle.putString("Bz", listItem.get(nIndex).get("bz").toString());
					bundle.putString("Zsrb", listItem.get(nIndex).get("zsrb").toString());
					bundle.putString("Dj", listItem.get(nIndex).get("dj").toString());
					bundle.putString("Zx", listItem.get(nIndex).get("zx").toString());
					bundle.putString("Sb", listItem.get(nIndex).get("sb").toString());
					bundle.putString("Phone", listItem.get(nIndex).get("phone").toString());
					intent.putExtras(bundle);
					intent.setClass(FzzsActivity.this, BrowFzzsActivity.class);
					startActivity(intent);
				}
			}
		});

		// First load; nCurrentPage is 1 here, so the reply arrives as message 3.
		ListZl();
	}

	/**
	 * Copied from the application in onCreate and read by the worker threads for each request.
	 */
	String strServerIp;
	String strBh;
	String strPlotBh;

	public void ListZl() {
		// The page number is copied before the thread starts, because onLoadMore restores
		// nCurrentPage right after this call returns.
		final int nPage = nCurrentPage;
		new Thread() {
			public void run() {
				try {
					String baseUrl = strServerIp + "/fzzsAction!MobileList.action?plotbh=" + strPlotBh + "&pageindex=" + Integer.toString(nPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					int nPageTotal = jsonobjectTest.getInt("iTotalPage");
					int nPageCurrent = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> listPage = new ArrayList<HashMap<String, Object>>();
					// Each row must carry every field read here; a missing one throws
					// JSONException, which the catch below turns into message 4.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("khbh");
						String strMessage = "类别:" + jsonobject.getString("zsrb") + "\r\n" + "价格:" + jsonobject.getString("dj") + "\r\n" + "装修:"
								+ jsonobject.getString("zx") + "\r\n" + "设施:" + jsonobject.getString("sb") + "\r\n" + "联系电话:"
								+ jsonobject.getString("phone");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("rqzd", "发布日期:" + jsonobject.getString("rqzd"));
						map.put("bz", jsonobject.getString("bz"));
						map.put("zsrb", jsonobject.getString("zsrb").trim());
						map.put("dj", jsonobject.getString("dj").trim());
						map.put("zx", jsonobject.getString("zx").trim());
						map.put("sb", jsonobject.getString("sb").trim());
						map.put("phone", jsonobject.getString("phone").trim());
						listPage.add(map);
					}

					// The server's reported page decides the mode: a reply for page 1 replaces the
					// list, e.g. a reply for page 3 is appended.
					if (nPageCurrent == 1) {
						mHandler.obtainMessage(3, nPageCurrent, nPageTotal, listPage).sendToTarget();
					} else {
						mHandler.obtainMessage(5, nPageCurrent, nPageTotal, listPage).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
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
	 * Returns a file Uri for the named image cached under wuyequan/adtffj on external storage,
	 * downloading it only if the file is not already there. It returns null when storage is not
	 * mounted, when the name resolves outside the directory, or when the download throws an
	 * IOException.
	 */
	public Uri returnBitMap(String url, String filename) {
		URL myFileUrl = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		Uri uri = null;
		if (sdCardExist) {
			File mars_file = new File(strDir + "/wuyequan/adtffj");
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
			// Both the final file and its tmp companion must resolve inside the cache directory; a
			// name such as "../x" is rejected before anything is written.
			if (!isInsideDir(mars_file, file) || !isInsideDir(mars_file, new File(strDir + "/wuyequan/adtffj/tmp" + filename))) {
				return null;
			}
			// A cached file is reused as is, with no check against the server.
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				try {
					myFileUrl = new URL(url);

					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					try {
						conn.setConnectTimeout(5000);
						conn.setDoInput(true);
						conn.connect();
						// 新建一个辅助文件
						File filetmp = new File(strDir + "/wuyequan/adtffj/tmp" + filename);
						InputStream is = conn.getInputStream();
						try {
							FileOutputStream fos = new FileOutputStream(filetmp);
							try {
								byte[] buffer = new byte[1024];
								int len = 0;
								while ((len = is.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
							} finally {
								fos.close();
							}
						} finally {
							is.close();
						}
						filetmp.renameTo(file);
						uri = Uri.fromFile(file);
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// called from worker threads, so the toast is posted to the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(FzzsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}

		return uri;
	}

	/**
	 * Both paths are made canonical so that ".." parts and links are resolved before comparing.
	 * The appended separator stops a sibling such as "adtffjX" from matching the prefix "adtffj".
	 * Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onRefresh() {
		// Resetting to 1 makes the reply come back as message 3, which replaces the whole list.
		nCurrentPage = 1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// The last page is already shown, so the footer is stopped without a request.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		// The increment lasts only while ListZl copies the page number; the field then goes back
		// and is set from the server's reply in the handler. For example, on page 2 of 5 page 3 is
		// requested, the field returns to 2, and message 5 later sets it to 3; on failure it stays
		// 2.
		nCurrentPage++;
		ListZl();
		nCurrentPage--;
	}

	/**
	 * Mode "2" in strAdPayGoldRb pays once per ad ever, mode "3" once per ad per day, and any
	 * other value on every click. The date is stored before the request so that repeated clicks do
	 * not send it again.
	 */
	public void payGold() {
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		if (strAdPayGoldRb.equals("2")) {
			if (!strPay.equals(""))
				return;
		} else {
			if (strAdPayGoldRb.equals("3")) {
				if (strPay.equals(strDate))
					return;
			}
		}
		SharedPreferences.Editor editor = share.edit();
		editor.putString(strAd_Dgbh, strDate);
		editor.commit();
		new Thread() {
			public void run() {
				try {
					String strDgbh = strAd_Dgbh;
					String baseUrl = strServerIp + "/houseAction!MobilePayGold.action?dgbh=" + strDgbh + "&plotbh=" + strPlotBh + "&loginbh=" + strBh;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					// The reply must be a plain integer; anything else throws and falls to the
					// catch, which puts back the earlier stored value so a later click can try
					// again.
					nPayGold = Integer.parseInt(resultString);
					if (nPayGold > 0)
						mHandler.sendEmptyMessage(8);
				} catch (Exception e) {
					e.printStackTrace();
					share.edit().putString(strAd_Dgbh, strPay).commit();
				}
			}
		}.start();
	}
}
