/*
 * Shows a paged, pull-to-refresh list of records from the server's bxdgAction endpoint, with an
 * optional advertisement image above it. Worker threads do every network and file step and pass
 * results to mHandler by message code, and only the handler changes listItem and the views: 2
 * replaces the list with page 1, 6 appends a later page, 3 reports a failed load, 5 drops the row
 * just flagged deleted, 1 and 9 show or open a cached ad image, and 8 shows the gold reward.
 * nCurrentPage, nTotalPage and strSql are shared between UI callbacks and the loader thread, so
 * onRefresh and onLoadMore set the page before calling ListZl. Tapping a row opens a detail
 * screen, and an OK result from it makes SetDeleteFlag mark that row.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.MenuItem;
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

public class BxdgActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Screen title taken from the "Mkmc" extra and passed on unchanged to the detail screen.
	 */
	String strMkmc;
	MyApplication myApp;
	XListView listViewZl;
	TextView textTitle;
	/**
	 * Id of the row last tapped; SetDeleteFlag sends this value, so a request-100 result acts on
	 * whichever row was opened most recently.
	 */
	String strId;

	SimpleAdapter listItemAdapter;
	/**
	 * Backing data of listItemAdapter; each map holds id, title, message, author, mansl, mancl,
	 * rqzd, slbz and logo, and the list is only changed inside mHandler on the UI thread.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * Filter clause sent to the server; when empty, ListZl fills in the default filter for the
	 * logged-in user, and a search result (request 102) replaces it.
	 */
	String strSql;
	String strImageURI;
	
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
	/**
	 * Written by the payGold worker thread and read when message 8 builds the reward toast.
	 */
	int nPayGold;

	/**
	 * Paging state: nTotalPage and nCurrentPage are overwritten from each server reply, and
	 * nCurrentRow is the listItem index of the tapped row.
	 */
	int nTotalPage;
	int nCurrentPage;
	int nCurrentRow;

	Dialog waitDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bxdg);

		// Relaxes StrictMode so that disk or network work reaching the main thread is not rejected
		// on newer Android versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication) getApplication();
		Bundle bundle = this.getIntent().getExtras();
		strMkmc = bundle.getString("Mkmc");
		nCurrentPage = 1;
		strSql = "";
		
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(strMkmc);

		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itembxdg, new String[] { "message", "author",
						"logo" }, new int[] { R.id.textViewItemMessage,
						R.id.textViewItemAuthor, R.id.imageLogo });

		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		// The handler is built before the ad thread and ListZl start, because both post to it; the
		// field itself is declared further down.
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
					listItem.clear();
					// The cast matches the ArrayList built in ListZl; clearing first makes a
					// refresh replace the rows instead of appending to them.
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();

					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					Toast.makeText(BxdgActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				case 4:
					Toast.makeText(BxdgActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 5:
					// Removes the row recorded by onItemClick once the delete request has returned
					// without an exception.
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
				case 8:
					Toast toast = new Toast(getApplicationContext());  
		            LayoutInflater inflater = getLayoutInflater();  
		            View layout = inflater.inflate(R.layout.ehometoast, null);  
		            ImageView imageView=(ImageView)layout.findViewById(R.id.imageLogo);  
				    imageView.setImageResource(R.drawable.gold);  
		            TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);  
		            txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
		            toast.setDuration(Toast.LENGTH_SHORT);  
		            toast.setView(layout);  
		            toast.show();
		            break;
				case 9:
					// msg.obj is the Uri of the cached large image, passed as a string to the
					// photo viewer.
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle);
					intent.setClass(BxdgActivity.this, BrowPhotoActivity.class);
					BxdgActivity.this.startActivity(intent);
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// An empty file name means there is no ad, so the view is hidden; otherwise the image
		// comes from the cache or a download on a worker thread.
		if(!strAd_Fj.equals("")){
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					String strImageFj = myApp.getServerIp() + "/adtffj/" + strAd_Fj;
					msg.obj = returnBitMap(strImageFj, strAd_Fj);
					if (msg.obj != null)
						mHandler.sendMessage(msg);
				}
			}.start();
		}else{
			imageViewAd.setVisibility(View.GONE);
		}
		
		imageViewAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// payGold runs on every tap and decides for itself whether a reward is due; after
				// that a set ad URL is opened in a viewer, or else the "big"-prefixed image is
				// fetched and shown.
				payGold();
				if(!strAd_Url.equals("")){
					Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				}else if(!strAd_Fjbig.equals("")){
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = 9;
							String strImageFj = myApp.getServerIp()+ "/adtffj/big" + strAd_Fj;
							msg.obj = returnBitMap(strImageFj, "big" + strAd_Fj);
							if (msg.obj != null)
								mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		
		ImageButton buttonNew = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				intent.setClass(BxdgActivity.this, SetBxdgActivity.class);
				// Request code 101 is not handled in onActivityResult, so nothing is reloaded when
				// this screen returns.
				startActivityForResult(intent, 101);
			}
		});

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BxdgActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is shifted down by one to index listItem, and any position
				// past the data is ignored.
				int i = arg2 - 1;
				if (i >= listItem.size()) {
					System.out.println("found index>size error");
					return;
				}
				String strTitle = listItem.get(i).get("title").toString();
				String strMessage = listItem.get(i).get("message").toString();
				strId = listItem.get(i).get("id").toString();
				String strMansl = listItem.get(i).get("mansl").toString();
				String strMancl = listItem.get(i).get("mancl").toString();
				nCurrentRow = i;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Mkmc", strMkmc);
				bundle.putString("Rqzd", listItem.get(i).get("rqzd").toString());
				bundle.putString("Bxinfo", strMessage);
				bundle.putString("Mansl", strMansl);
				bundle.putString("Mancl", strMancl);
				bundle.putString("Slbz", listItem.get(i).get("slbz").toString());
				bundle.putString("Mkmc", strMkmc);
				intent.putExtras(bundle);
				intent.setClass(BxdgActivity.this, BrowBxdgActivity.class);
				// Request code 100: an OK result from the detail screen triggers SetDeleteFlag for
				// strId.
				startActivityForResult(intent, 100);
			}
		});
		ListZl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 100) {
			SetDeleteFlag();
		}
		if (resultCode == RESULT_OK && requestCode == 102) {
			strSql = data.getStringExtra("SQL");
			onRefresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void ListZl() {
		new Thread() {
			public void run() {
				try {
					if (strSql.equals("")) {
						// Default filter: the logged-in user's records whose flagd is 0.
						strSql = "where bxdw='" + myApp.getLoginBh()+ "' and flagd=0";
					}
					String strTmpSql;
					// The filter is URL-encoded twice, so each special character is escaped twice,
					// for example "=" becomes "%3D" and then "%253D".
					strTmpSql = URLEncoder.encode(strSql, "UTF-8");
					strTmpSql = URLEncoder.encode(strTmpSql, "UTF-8");
					String strPath = myApp.getServerIp()
							+ "/bxdgAction!MobileList.action?plotbh="+ myApp.getPlotBh() + "&sql=" + strTmpSql + "&pageindex=" + Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(strPath);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					// Paging values come from the server reply, and onLoadMore compares them to
					// decide whether another page exists.
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject
								.getInt("id"));
						String strTitle = jsonobject
								.getString("bh");
						String strMessage = jsonobject
								.getString("bxinfo");
						String strMancl = jsonobject
								.getString("mancl").trim();
						String strAuthor = "";
						// The summary line gets one of two suffixes, depending on whether mancl is
						// blank after trimming.
						if (strMancl.equals("")) {
							strAuthor = "日期:" + jsonobject
									.getString("rqzd")
									+ "   " + "维修:否";
						} else {
							strAuthor = "日期:" + jsonobject
									.getString("rqzd")
									+ "   " + "维修:是";
						}
						String strMansl = jsonobject
								.getString("mansl").trim();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("mansl", strMansl);
						map.put("mancl", strMancl);
						map.put("rqzd", jsonobject.getString("rqzd"));
						map.put("slbz", jsonobject.getString("slbz"));
						// The row icon is picked by whether mansl is blank.
						if (!strMansl.equals("")) {
							map.put("logo", R.drawable.bxdglogoysl);
						} else {
							map.put("logo", R.drawable.bxdglogonsl);
						}
						pageItems.add(map);
					}
					// Page 1 replaces the list (message 2), and every later page is appended
					// (message 6).
					if (nCurrentPage == 1) {
						mHandler.obtainMessage(2, pageItems).sendToTarget();
					} else {
						mHandler.obtainMessage(6, pageItems).sendToTarget();  
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Undoes the increment from onLoadMore so the same page is asked for again;
					// for example, a failure while loading page 3 sets nCurrentPage back to 2.
					if (nCurrentPage > 1) nCurrentPage--;
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Flags record strId through a GET; the reply body is not read, so any response that raises no
	 * exception counts as success and sends message 5.
	 */
	public void SetDeleteFlag() {
		new Thread() {
			public void run() {
				try {
					String strPath = myApp.getServerIp()
							+ "/bxdgAction!MobileSetDeleteFlag.action?id="
							+ strId;
					HttpGet httpGet = new HttpGet(strPath);
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
					mHandler.sendEmptyMessage(5);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	private Handler mHandler;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 查询: SetBxdgFindActivity returns the WHERE clause as "SQL"
		startActivityForResult(new Intent(this, SetBxdgFindActivity.class), 102);
		return true;
	}

	/**
	 * Returns a file Uri for filename in the wuyequan/adtffj folder on external storage,
	 * downloading from url only if the file is not already there, and returns null when storage is
	 * not mounted or the download fails. It runs on worker threads, which is why its toast is
	 * posted with runOnUiThread.
	 */
	public Uri returnBitMap(String url, String filename) {
		Uri uri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File mars_file = new File(strDir + "/wuyequan/adtffj");
			if (!mars_file.exists()) {
				mars_file.mkdirs();// 创建文件夹
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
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
					// Data goes first to a "tmp"-prefixed file and is renamed only after the copy
					// has finished, so a cut-off download never takes the name the cache check
					// looks for.
					File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"
							+ filename);
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					filetmp.renameTo(file);
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BxdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		return uri;
	}

	@Override
	public void onRefresh() {
		nCurrentPage = 1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// No more pages: for example, with nTotalPage 3 and nCurrentPage 3 the spinner is stopped
		// and nothing is requested.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage = nCurrentPage + 1;
		ListZl();
	}
	
	/**
	 * Reward rules depend on getAdPayGoldRb: "2" pays once per ad, since any stored value blocks
	 * it, "3" pays once per day, blocked when the stored date equals today, and any other value
	 * pays on every tap. Today's date is stored under the ad number before the request is sent,
	 * and it is put back to the previous value if the request fails, so a failed call does not use
	 * up the allowance.
	 */
	public void payGold() {
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay=share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		if(myApp.getAdPayGoldRb().equals("2")){
			if(!strPay.equals("")){
				return;
			}
		}else if(myApp.getAdPayGoldRb().equals("3")){
			if(strPay.equals(strDate)){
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
					String strPath = myApp.getServerIp() + "/houseAction!MobilePayGold.action?dgbh=" + strDgbh + "&plotbh=" + myApp.getPlotBh()+ "&loginbh=" + myApp.getLoginBh();
					HttpGet httpGet = new HttpGet(strPath);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					// The reply must be a plain integer; anything else throws and reverts the
					// stored date, and a value of zero or less shows no toast.
					nPayGold=Integer.parseInt(resultString);
					if(nPayGold>0)
						mHandler.sendEmptyMessage(8);
				} catch (Exception e) {
					e.printStackTrace();
					share.edit().putString(strAd_Dgbh, strPay).commit();
				}
			}
		}.start();
	}
}
