/*
 * Shows a paged list of mail notices fetched from the server as JSON, lets the user sign for or
 * delete an entry, and shows an advert image that may award gold when tapped. Network work runs on
 * background threads, which report back to the main thread through mHandler with numbered message
 * codes; only the handler changes listItem and notifies the adapter. Paging state in nCurrentPage
 * and nTotalPage is shared by onRefresh, onLoadMore and ListZl, and the page number the server
 * returns overwrites the requested one. Signing and deleting act on strId and nCurrentRow, so an
 * item must have been tapped before Ybqj or SetDeleteFlag runs. Advert images are cached as files
 * on external storage by returnBitMap.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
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

/**
 * Implementing IXListViewListener lets the list call onRefresh on pull-down and onLoadMore on
 * pull-up.
 */
public class MailActivity extends Activity implements XListView.IXListViewListener {
	TextView textTitle;
	private Handler mHandler;
	/**
	 * Backing list of the adapter; each map holds id, title, message, author, manqj and logo, of
	 * which only title, message, author and logo are bound to views, while id and manqj drive the
	 * item dialog.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	XListView listViewZl;
	Dialog waitDialog;
	/**
	 * nCurrentRow is the listItem index of the last tapped item, nCurrentPage is the 1-based page
	 * to request, and nTotalPage comes from the last successful list response.
	 */
	int nCurrentRow, nCurrentPage, nTotalPage;
	String strBh, strPlotBh, strId, strMailqj, strServerIp, strAd_Fj,
			strImageURI, strAd_Url, strAd_Dgbh, strAd_Fjbig, strAdPayGoldRb;
	/**
	 * Written by the payGold thread before it posts code 8, then read by the handler to build the
	 * toast text.
	 */
	int nPayGold;
	MyApplication myApp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ybtz);
		// Relaxes StrictMode's thread policy on API 14 and later, so calls made on the main thread
		// are not blocked by StrictMode checks.
		if (Build.VERSION.SDK_INT > 13) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myApp = (MyApplication) getApplication();
		// The extras must carry Mkmc, Ad_Fj, Ad_Url, Ad_Dgbh and Ad_Fjbig, because the advert
		// strings are later compared with equals("") and a null one would throw.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		strMailqj = myApp.getMailQj();
		nCurrentPage = 1;

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itemmail, new String[] { "title", "message",
						"author", "logo" }, new int[] {
						R.id.textViewItemTitle, R.id.textViewItemMessage,
						R.id.textViewItemAuthor, R.id.imageLogo });
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;
		// 异步加载广告图像
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);

		// Created on the main thread in onCreate, so handleMessage runs there, which is what lets
		// it touch the adapter and views that the worker threads must not change.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1 广告图像已加载 2 首页数据获取完成 3 获取数据异常 4 已签收 5 已删除 6 加载更多完成 8 金币提示 9 显示大图
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						strImageURI = msg.obj.toString();
						imageViewAd.setImageURI(Uri
								.parse(msg.obj.toString()));
					}
					break;
				// Code 2 replaces the whole list (first page or refresh), while code 6 appends a
				// later page to what is already shown.
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					Toast toast = Toast.makeText(MailActivity.this,
							"获取数据失败，请重试!", Toast.LENGTH_LONG);
					toast.show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				case 4:
					// Storing the login number in manqj marks the row as signed, so the next tap
					// on it offers delete instead of sign.
					listItem.get(nCurrentRow).put("manqj", strBh);
					listItem.get(nCurrentRow).put("logo", R.drawable.maillogoyqj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 5:
					// Removes the row that was tapped before SetDeleteFlag started; this relies on
					// nCurrentRow still pointing at the same row when the reply arrives.
					listItem.remove(nCurrentRow);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 6:
					if (waitDialog != null)
						waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				case 7:// 签收失败
					Toast.makeText(MailActivity.this, "提交失败，请稍后重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 8:// 点击广告获得金币提示
					Toast badtoast = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.ehometoast, null);
					ImageView image = (ImageView) layout
							.findViewById(R.id.imageLogo);
					image.setImageResource(R.drawable.gold);
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.textViewItemMessage);
					txtMsg.setText("您本次点击广告获得金币:"
							+ Integer.toString(nPayGold) + "个");
					badtoast.setDuration(Toast.LENGTH_SHORT);
					badtoast.setView(layout);
					badtoast.show();
					break;
				case 9:// 点击广告显示大图
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle);
					intent.setClass(MailActivity.this, BrowPhotoActivity.class);
					startActivity(intent);
					break;
				case 10:// 删除失败
					Toast.makeText(MailActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// 异步加载广告图像
		if (!strAd_Fj.equals("")) {
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					String strImageFj = strServerIp + "/adtffj/"
							+ strAd_Fj; // 广告图像网络地址
					msg.obj = returnBitMap(strImageFj, strAd_Fj);
					if (msg.obj != null)
						mHandler.sendMessage(msg);
				}
			}.start();
		} else {// 没有链接地址图像也=null，设置为不可见
			imageViewAd.setVisibility(View.GONE);
		}

		imageViewAd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The gold check runs on every tap, before either the link or the large image is
				// opened.
				payGold();// 判断是否给金币
				if (!strAd_Url.equals("")) {// 广告链接有内容，打开外部页面
					Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));// Url 就是你要打开的网址
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent); // 启动浏览器
				} else {
					if (!strAd_Fjbig.equals("")) {// 广告链接内容为空，有图像，广告上传了高清图像大图网络地址有内容
						new Thread() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 9;
								// The URL and cache file name come from strAd_Fj with a "big"
								// prefix, so the large image is cached apart from the small one;
								// strAd_Fjbig only decides whether to fetch it.
								String strImageFj = strServerIp
										+ "/adtffj/big"
										+ strAd_Fj; // 广告高清大图网络地址
								msg.obj = returnBitMap(strImageFj, "big"
										+ strAd_Fj);
								if (msg.obj != null)
									mHandler.sendMessage(msg);
							}
						}.start();

					}
				}
				
			}});
		
		// 关闭窗口
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		// 设置上拉刷新和下滑加载
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				int i = arg2 - 1;// 由于下拉刷新头下标是0，与数组下标差一行，所以要减1
				// The footer row gives an index equal to the list size; for example with 10 items
				// the footer at position 11 gives i = 10, which is logged and ignored.
				if (i >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					String strTitle = listItem.get(i).get("title")
							.toString();
					String strMessage = listItem.get(i).get("message")
							.toString();
					strId = listItem.get(i).get("id").toString();
					String strManqj = listItem.get(i).get("manqj")
							.toString();
					// Saved for Ybqj or SetDeleteFlag and for handler codes 4 and 5, which read
					// these fields after the request returns.
					nCurrentRow = i;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MailActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					// When signing is enabled ("是"), an unsigned item (empty manqj) gets a sign
					// button and a signed one gets a delete button.
					if (strMailqj.equals("是")) {
						if (strManqj.equals(""))
							builder.setPositiveButton("签  收",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Signing asks for a second confirmation and only
											// calls Ybqj when the user answers "是".
											AlertDialog.Builder builderCheck = new AlertDialog.Builder(
													MailActivity.this);
											builderCheck.setTitle("提示");
											builderCheck
													.setIcon(android.R.drawable.ic_dialog_info);
											builderCheck
													.setMessage("确认签收吗?");
											builderCheck
													.setPositiveButton(
															"是",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																	Ybqj();
																}
															});
											builderCheck.setNegativeButton(
													"否", null);
											builderCheck.create().show();
											dialog.dismiss();
										}
									});
						else
							builder.setPositiveButton("删  除",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											SetDeleteFlag();
										}
									});
					} else {// 不提供签收,只能删除
						builder.setPositiveButton("删  除",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SetDeleteFlag();
									}
								});
					}
					builder.setNegativeButton("关  闭", null);
					builder.create().show();
				}
			}
		});
		ListZl();
	}

	/**
	 * Requests page nCurrentPage, reads iTotalPage, iCurrentPage and aaData, builds one map per
	 * row and posts code 2 for page 1 or code 6 for later pages; any exception posts code 3.
	 */
	public void ListZl() {
		new Thread() {
			@Override
			public void run() {
				try {
					// 获得信箱列表
					String baseUrl = strServerIp
							+ "/mailAction!MobileList.action?plotbh="
							+ strPlotBh + "&loginbh=" 
							+ strBh
							+ "&pageindex="
							+ Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					// The page number returned by the server replaces the requested one, so later
					// load-more calls count from what the server reported.
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest
							.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject
								.getInt("id"));
						String strTitle = jsonobject.getString("rb");
						// Receiver, number, sender address and carrier are joined with CRLF line
						// breaks into one multi-line message.
						String strMessage = "接收人:"
								+ jsonobject.getString("jsxm")
								+ "\r\n" + "单号:"
								+ jsonobject.getString("serial")
								+ "\r\n" + "发件地址:"
								+ jsonobject.getString("fjdz")
								+ "\r\n" + "物流公司:"
								+ jsonobject.getString("kddw");
						String strAuthor = "通知日期:"
								+ jsonobject.getString("rqzd");
						String strManqj = jsonobject.getString("manqj")
								.trim();

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("manqj", strManqj);
						// The icon reflects sign state: a non-empty manqj gets the signed logo, an
						// empty one the unsigned logo.
						if (!strManqj.equals(""))
							map.put("logo", R.drawable.maillogoyqj);
						else
							map.put("logo", R.drawable.maillogonqj);
						pageItems.add(map);
					}
					// Example: onRefresh sets page 1, giving code 2 and a replaced list;
					// onLoadMore moves 1 to 2, giving code 6 and an appended page.
					if (nCurrentPage == 1)
						mHandler.obtainMessage(2, pageItems).sendToTarget();
					else
						mHandler.obtainMessage(6, pageItems).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Undoes the increment made by onLoadMore: if page 3 fails, nCurrentPage drops
					// back to 2 so the next pull retries page 3; page 1 is never lowered.
					if (nCurrentPage > 1)
						nCurrentPage--;
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();

	}

	// 已领签收
	public void Ybqj() {
		// Sends the sign request for strId and the login number without reading the response body,
		// so any reply that does not throw counts as success and posts code 4; an exception posts
		// code 7.
		new Thread() {
			@Override
			public void run() {
				try {
					// 信箱签收
					String baseUrl = strServerIp
							+ "/mailAction!MobileYbqj.action?id="
							+ strId + "&loginbh=" + strBh;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
					mHandler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				}
			}
		}.start();
	}

	// 信箱删除标志
	public void SetDeleteFlag() {
		// Sends the delete-flag request for strId; as with signing, only an exception counts as
		// failure (code 10), and anything else posts code 5.
		new Thread() {
			@Override
			public void run() {
				try {
					// 设置信箱删除标志
					String baseUrl = strServerIp
							+ "/mailAction!MobileSetDeleteFlag.action?id="
							+ strId;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
					mHandler.sendEmptyMessage(5);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(10);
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
	 * Returns a file URI for the image cached under external storage at wuyequan/adtffj/filename,
	 * downloading it first if the file is absent; it returns null when storage is not mounted or
	 * the download throws an IOException. Callers run it on worker threads.
	 */
	public Uri returnBitMap(String url, String filename) {
		String strDir = Environment.getExternalStorageDirectory().getPath();
		URL myFileUrl = null;
		Uri uri = null;

		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {// sd卡已经安装
			File mars_file = new File(strDir + "/wuyequan/adtffj"); // 判断有没有路径
			if (!mars_file.exists())
				mars_file.mkdirs();
			File mars_file_bitmap = new File(strDir + "/wuyequan/adtffj/"
					+ filename);

			if (mars_file_bitmap.exists()) {
				uri = Uri.fromFile(mars_file_bitmap);
			} else {// 文件不存在下载文件
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect timeout is set here, at 5 seconds; reading the body has no
					// timeout of its own.
					conn.setConnectTimeout(5 * 1000);
					conn.setDoInput(true);
					conn.connect();

					// The download goes to a tmp-prefixed file and is renamed only after the
					// streams close, so the exists check above does not pick up a partly written
					// image.
					File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"
							+ filename);
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						is = conn.getInputStream();
						fos = new FileOutputStream(filetmp);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
						conn.disconnect();
					}
					filetmp.renameTo(mars_file_bitmap);
					uri = Uri.fromFile(mars_file_bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {// sd卡尚未安装
			// 本方法在后台线程中调用，提示需在主线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MailActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		return uri;
	}

	@Override
	public void onRefresh() {// 下啦刷新
		// Resetting to page 1 makes ListZl post code 2, which replaces the list rather than
		// appending to it.
		nCurrentPage = 1;
		ListZl();
	}

	@Override
	public void onLoadMore() {// 上啦加载
		// Stops at the last known page; for example with nTotalPage 3 and nCurrentPage 3 the
		// footer is reset and no request is made.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}

	/**
	 * Decides by strAdPayGoldRb whether this tap earns gold: "2" pays once per advert, "3" pays
	 * once per day, and any other value pays on every tap. The last paid date is kept in
	 * preferences under the advert key strAd_Dgbh. The server's reply is parsed as the gold count,
	 * and a count above zero shows the gold toast.
	 */
	public void payGold() {
		// 获得根据点击广告类型获得金币方式
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		// 读取XML文件判断是否给过金币
		boolean bPay = true;
		if (strAdPayGoldRb.equals("2")) {// 永久一次
			if (!strPay.equals(""))
				bPay = false;
		} else {
			if (strAdPayGoldRb.equals("3")) {// 每天一次
				if (strPay.equals(strDate))
					bPay = false;
			}
		}
		if (bPay) {
			SharedPreferences.Editor editor = share.edit();// 获取编辑器
			// The date is recorded before the request starts, so a second tap made while the
			// request is still running is already refused under rules "2" and "3".
			editor.putString(strAd_Dgbh, strDate);
			editor.commit();// 提交修改
			// 点击广告给金币
			new Thread() {
				@Override
				public void run() {
					try {
						String strDgbh = strAd_Dgbh;
						// 点击广告给金币
						String baseUrl = strServerIp
								+ "/houseAction!MobilePayGold.action?dgbh="
								+ strDgbh + "&plotbh=" + strPlotBh+ "&loginbh=" 
								+ strBh;
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						nPayGold = Integer.parseInt(resultString);
						if (nPayGold > 0)
							mHandler.sendEmptyMessage(8);
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the previous stored value is put back, so the advert can
						// still pay on a later tap.
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}
				}
			}.start();
		}
	}
}
