package com.example.ehomeandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one group: a rotating ad banner on top and a three-column grid of module buttons
 * built from a server list.
 */
public class SubMainActivity extends Activity {
	LinearLayout layoutMain;
	private Handler mHandler;
	ImageView imageViewAd;

	private Timer mTimerAd;
	private TimerTask mTimerTaskAd;

	private Timer mTimerMsg;
	private TimerTask mTimerTaskMsg;

	MyApplication myApp;
	String strGroupBh;
	String strWebmsg;
	String strYbtz;
	String strJftz;

	int nPrevWebmsg;
	int nPrevYbtz;
	int nPrevJftz;
	Button buttonWebmsg;
	Button buttonYbtz;
	Button buttonJftz;

	boolean bWebmsg;
	boolean bYbtz;
	boolean bJftz;

	NotificationManager notificationManager;

	String[][] strQxList = new String[100][5];
	String[][] strAd = new String[100][5];
	String[][] strFlashAd = new String[2][5];

	int nFlashAdMax;
	int nFlashAdCur;
	
	String strImageURI;
	
	String strAdPayGoldRb;
	int nPayGold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submain);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		myApp = (MyApplication) getApplication();
		nPrevWebmsg = 0;
		nPrevYbtz = 0;
		nPrevJftz = 0;

		bWebmsg = false;
		bYbtz = false;
		bJftz = false;
		
		strImageURI = "";
		
		Bundle bundle = getIntent().getExtras();
		strGroupBh = bundle.getString("GroupBh");
		
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		
		strWebmsg = Integer.toString(myApp.getWebmsgCount());
		strYbtz = Integer.toString(myApp.getYbtzCount());
		strJftz = Integer.toString(myApp.getJftzCount());
		
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("GroupMc"));
		
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int nWidth = dm.widthPixels;
		int nHeight = dm.heightPixels;
		float scale = dm.density;
		int densityDpi = dm.densityDpi;
		
		imageViewAd = (ImageView) findViewById(R.id.imageViewAd);

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// process incoming messages here
				switch (msg.what) {
				case 1:
					DisplayAd();
					break;
				case 2:
					// a reply after onDestroy finds no timer and starts none
					if (mTimerAd != null)
						mTimerAd.schedule(mTimerTaskAd, 0, 3000);
					break;
				case 3:
					Toast.makeText(SubMainActivity.this, "获取广告失败!",
							Toast.LENGTH_LONG).show();
					break;
				case 4:
					if(msg.obj != null)
					{
						strImageURI = msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}
					break;
				case 7:
					SetMenu();

					SetNewFlag();
					break;
				case 8:
					Toast toast = new Toast(getApplicationContext());
					View layout = getLayoutInflater().inflate(
							R.layout.ehometoast, null);
					ImageView imageViewIcon = (ImageView) layout
							.findViewById(R.id.imageLogo);
					imageViewIcon.setImageResource(R.drawable.gold);
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.textViewItemMessage);
					txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					break;
				case 9:
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle);
					intent.setClass(SubMainActivity.this,
							BrowPhotoActivity.class);
					startActivity(intent);
					break;
				}

				super.handleMessage(msg);
			}
		};

		mTimerAd = new Timer();
		mTimerTaskAd = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};

		mTimerMsg = new Timer();
		mTimerTaskMsg = new TimerTask() {
			@Override
			public void run() {
				checkMsg();
			}
		};

		nFlashAdCur = 0;

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		GetAd();

		imageViewAd.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (nFlashAdMax >= 1) {
					payGold();
					
					// nFlashAdCur is 1-based here, so row nFlashAdCur - 1 is the ad on screen.
					// With no link URL, the large picture ("big" + fj) is fetched and opened, but
					// only when fjbig is non-empty. Otherwise the link opens through ACTION_VIEW.
					if (strFlashAd[nFlashAdCur - 1][2].equals("")) {

						if (!strFlashAd[nFlashAdCur - 1][4].equals("")) {

							new Thread() {
								public void run() {
									Message msg = new Message();
									msg.what = 9;
									String strImageUrlLeft = myApp
											.getServerIp() + "/adtffj/big"
											+ strFlashAd[nFlashAdCur - 1][1];
									msg.obj = returnBitMap(
											strImageUrlLeft,
											"big"
													+ strFlashAd[nFlashAdCur - 1][1]);
									if (msg.obj != null)
										mHandler.sendMessage(msg);
								}
							}.start();

						}

					} else {
						Intent intent = new Intent();
						intent.setData(Uri
								.parse(strFlashAd[nFlashAdCur - 1][2]));
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					}
				}

			}
		});

		GetZgqx();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void GetAd() {
		new Thread() {
			public void run() {

				try {
					bGetAd = false;
					
					// Each value is URL-encoded twice, so the server has to decode twice. For
					// example, "a b" becomes "a+b" and then "a%2Bb".
					String strTmpProvince = URLEncoder.encode(myApp.getProvince(), "UTF-8");
					strTmpProvince = URLEncoder.encode(strTmpProvince, "UTF-8");
					String strTmpCity = URLEncoder.encode(myApp.getCity(), "UTF-8");
					strTmpCity = URLEncoder.encode(strTmpCity, "UTF-8");
					String strTmpArea = URLEncoder.encode(myApp.getArea(), "UTF-8");
					strTmpArea = URLEncoder.encode(strTmpArea, "UTF-8");
					
					String baseUrl = myApp.getServerIp()
							+ "/adtfAction!MobileListAd.action?plotbh="
							+ myApp.getPlotBh()
							+ "&province=" + strTmpProvince
							+ "&city=" + strTmpCity
							+ "&area=" + strTmpArea;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);

					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();

					JSONArray jsonArray = new JSONArray(resultString);

					// Both tables are blanked before filling. Readers stop at the first row whose
					// code is "", so rows are filled from 0 without gaps.
					for (int k = 0; k < strAd.length; k++) {
						strAd[k][0] = "";
						strAd[k][1] = "";
						strAd[k][2] = "";
						strAd[k][3] = "";
						strAd[k][4] = "";
					}
					
					for (int k = 0; k < strFlashAd.length; k++) {
						strFlashAd[k][0] = "";
						strFlashAd[k][1] = "";
						strFlashAd[k][2] = "";
						strFlashAd[k][3] = "";
						strFlashAd[k][4] = "";
					}
					nFlashAdMax = 0;

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strAdbh = jsonobject.getString("adbh").trim();
						String strFj = jsonobject.getString("fj").trim();
						String strUrl = jsonobject.getString("url").trim();
						String strDgbh = jsonobject.getString("bh").trim();
						String strFjbig = jsonobject.getString("fjbig").trim();

						strAd[i][0] = strAdbh;
						strAd[i][1] = strFj;
						strAd[i][2] = strUrl;
						strAd[i][3] = strDgbh;
						strAd[i][4] = strFjbig;

						// Only ads whose codes belong to this group go into the rotation. Group
						// "1" keeps AD03/AD04, "2" keeps AD05/AD06, and so on. Any other group
						// gets no rotating ads.
						if (strGroupBh.equals("1")) {
							if (strAdbh.equals("AD03")
									|| strAdbh.equals("AD04")) {
								strFlashAd[nFlashAdMax][0] = strAdbh;
								strFlashAd[nFlashAdMax][1] = strFj;
								strFlashAd[nFlashAdMax][2] = strUrl;
								strFlashAd[nFlashAdMax][3] = strDgbh;
								strFlashAd[nFlashAdMax][4] = strFjbig;
								nFlashAdMax++;
							}
						} else if (strGroupBh.equals("2")) {
							if (strAdbh.equals("AD05")
									|| strAdbh.equals("AD06")) {
								strFlashAd[nFlashAdMax][0] = strAdbh;
								strFlashAd[nFlashAdMax][1] = strFj;
								strFlashAd[nFlashAdMax][2] = strUrl;
								strFlashAd[nFlashAdMax][3] = strDgbh;
								strFlashAd[nFlashAdMax][4] = strFjbig;
								nFlashAdMax++;
							}
						} else if (strGroupBh.equals("3")) {
							if (strAdbh.equals("AD07")
									|| strAdbh.equals("AD08")) {
								strFlashAd[nFlashAdMax][0] = strAdbh;
								strFlashAd[nFlashAdMax][1] = strFj;
								strFlashAd[nFlashAdMax][2] = strUrl;
								strFlashAd[nFlashAdMax][3] = strDgbh;
								strFlashAd[nFlashAdMax][4] = strFjbig;
								nFlashAdMax++;
							}
						} else if (strGroupBh.equals("4")) {
							if (strAdbh.equals("AD09")
									|| strAdbh.equals("AD10")) {
								strFlashAd[nFlashAdMax][0] = strAdbh;
								strFlashAd[nFlashAdMax][1] = strFj;
								strFlashAd[nFlashAdMax][2] = strUrl;
								strFlashAd[nFlashAdMax][3] = strDgbh;
								strFlashAd[nFlashAdMax][4] = strFjbig;
								nFlashAdMax++;
							}
						}
					}

					// Set only after the whole response has parsed. Until then GetMkAd hands out
					// empty ad fields.
					bGetAd = true;
					
					// The banner timer starts only on success. On failure, message 3 shows a toast
					// and the banner never rotates. Scheduling the same TimerTask a second time
					// throws IllegalStateException, so this must run once per activity.
					mHandler.sendEmptyMessage(2);
				} catch (Exception ex) {
					ex.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	private void checkMsg() {
		new Thread() {
			public void run() {
				try {
					String baseUrl = myApp.getServerIp()
							+ "/checkMsgAction!MobileCheckYzMsg.action?plotbh="
							+ myApp.getPlotBh() + "&loginbh="
							+ myApp.getLoginBh();

					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();

					findViewById(android.R.id.content).postInvalidate();

					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();

					JSONObject jsonobjectTest = new JSONObject(resultString);
					strWebmsg = jsonobjectTest.getString("iWebmsg");
					strYbtz = jsonobjectTest.getString("iYbtz");
					strJftz = jsonobjectTest.getString("iJftz");

					mHandler.sendEmptyMessage(6);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void DisplayAd() {
		try {
			// Without server ads, nFlashAdCur works as a 0/1 toggle between the group's two
			// built-in pictures. It flips on each 3-second tick.
			if (nFlashAdMax < 1) {
				if (nFlashAdCur == 0) {
					if (strGroupBh.equals("1")) {
						imageViewAd.setImageResource(R.drawable.ad3);
					} else if (strGroupBh.equals("2")) {
						imageViewAd.setImageResource(R.drawable.ad5);
					} else if (strGroupBh.equals("3")) {
						imageViewAd.setImageResource(R.drawable.ad7);
					} else if (strGroupBh.equals("4")) {
						imageViewAd.setImageResource(R.drawable.ad9);
					}
					nFlashAdCur = 1;
				} else {
					if (strGroupBh.equals("1")) {
						imageViewAd.setImageResource(R.drawable.ad4);
					} else if (strGroupBh.equals("2")) {
						imageViewAd.setImageResource(R.drawable.ad6);
					} else if (strGroupBh.equals("3")) {
						imageViewAd.setImageResource(R.drawable.ad8);
					} else if (strGroupBh.equals("4")) {
						imageViewAd.setImageResource(R.drawable.ad10);
					}
					nFlashAdCur = 0;
				}
			} else {
				// Cycles 1..nFlashAdMax. With two ads the values go 1, 2, 1, 2.
				if (nFlashAdCur < nFlashAdMax) {
					nFlashAdCur++;
				} else {
					nFlashAdCur = 1;
				}
				if (nFlashAdMax >= 1) {
					// The download runs off the UI thread. The image is posted back as message 4,
					// and only when a file was obtained.
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = 4;
							String strImageUrlLeft = myApp.getServerIp()
									+ "/adtffj/"
									+ strFlashAd[nFlashAdCur - 1][1];
							msg.obj = returnBitMap(strImageUrlLeft,
									strFlashAd[nFlashAdCur - 1][1]);

							if (msg.obj != null)
								mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A button is touched only if SetMenu created it. Any count other than exactly "0" shows the
	 * "new" background.
	 */
	public void SetNewFlag() {
		// 微信
		if (bWebmsg) {
			if (!strWebmsg.equals("0")) {
				buttonWebmsg.setBackgroundResource(R.drawable.webmsgnew);
			} else {
				buttonWebmsg.setBackgroundResource(R.drawable.webmsg);
			}
		}

		// 一般通知
		if (bYbtz) {
			if (!strYbtz.equals("0")) {

				buttonYbtz.setBackgroundResource(R.drawable.mailnew);
			} else {
				buttonYbtz.setBackgroundResource(R.drawable.mail);
			}
		}
		// 计费订购
		if (bJftz) {
			if (bJftz) {
				if (!strJftz.equals("0")) {

					buttonJftz.setBackgroundResource(R.drawable.sfdgnew);
				} else {
					buttonJftz.setBackgroundResource(R.drawable.sfdg);
				}
			}
		}

	}

	/**
	 * Returns a file Uri for the cached copy under /wuyequan/adtffj on external storage,
	 * downloading it first if absent. Returns null when storage isn't mounted, the name escapes
	 * the folder, or I/O fails.
	 */
	public Uri returnBitMap(String url, String filename) {
		URL myFileUrl = null;
		Uri uri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();

		boolean status = android.os.Environment
				.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (status) {
			File mars_file = new File(strDir + "/wuyequan/adtffj");

			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}

			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
			// Names with ".." that resolve outside the cache folder are refused.
			if (!isInsideDir(mars_file, file)) {
				uri = null;
			} else if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();

					// The download goes to a "tmp" file that is renamed at the end, so a broken
					// transfer never leaves a partial file under the final name.
					File filetmp = new File(strDir + "/wuyequan/adtffj/"
							+ "tmp" + filename);
					if (!isInsideDir(mars_file, filetmp)) {
						conn.disconnect();
						throw new IOException("Invalid file name: " + filename);
					}
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}

					is.close();
					fos.close();

					filetmp.renameTo(file);

					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					uri = null;
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}
			}
		} else {
			// called from worker threads, so the toast is shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SubMainActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}

		return uri;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The separator is appended so a sibling such as "adtffjX" does not pass the prefix
			// test. A path that can't be canonicalised counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mTimerAd.cancel();
		mTimerAd = null;
		mTimerMsg.cancel();
		super.onDestroy();
	}
	
	String strMkAdFj;
	String strMkAdUrl;
	String strMkAdDgbh;
	String strMkAdFjbig;
	boolean bGetAd = false;
	boolean bFirstMsg = true;
	public void GetMkAd(String strBh) {
		// Cleared first so that a missing or not-yet-loaded code passes empty strings to the next
		// activity.
		strMkAdFj = "";
		strMkAdUrl = "";
		strMkAdDgbh = "";
		strMkAdFjbig = "";
		
		if(bGetAd)
		{
			for (int i = 0; i < strAd.length; i++) {
				// The first blank code marks the end of the filled rows.
				if (strAd[i][0].equals(""))
					break;
				else {
					if (strAd[i][0].equals(strBh)) {
						strMkAdFj = strAd[i][1];
						strMkAdUrl = strAd[i][2];
						strMkAdDgbh = strAd[i][3];
						strMkAdFjbig = strAd[i][4];
						break;
					}
				}
			}
		}
	}

	private void GetZgqx() {
		new Thread() {
			public void run() {
				try {
					
					String baseUrl = myApp.getServerIp()
							+ "/plotyzsjmkdaAction!MobileList.action?plotbh="
							+ myApp.getPlotBh()
							+ "&groupbh=" + strGroupBh;

					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();

					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();

					// All 100 rows are blanked so that SetMenu's scan stops right after the last
					// returned entry.
					for (int j = 0; j < 100; j++) {
						strQxList[j][0] = "";
						strQxList[j][1] = "";
						strQxList[j][2] = "";
						strQxList[j][3] = "";
						strQxList[j][4] = "";
					}

					JSONArray jsonArray = new JSONArray(resultString);

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonobject = jsonArray.getJSONObject(i);
						strQxList[i][0] = jsonobject.getString("bh").trim();
						strQxList[i][1] = jsonobject.getString("mc").trim();
						strQxList[i][2] = jsonobject.getString("url1").trim();
						strQxList[i][3] = jsonobject.getString("icon").trim();
						strQxList[i][4] = jsonobject.getString("adbh").trim();
					}

					// Message 7 builds the grid and then refreshes the badges. That order matters
					// because SetMenu sets the buttons and flags SetNewFlag reads.
					mHandler.sendEmptyMessage(7);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void SetMenu() {
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int nWidth = dm.widthPixels;
		int nHeight = dm.heightPixels;
		float scale = dm.density;
		int densityDpi = dm.densityDpi;
		
		int nLineNum = 0;
		LinearLayout layoutLine = null;

		// Entries are laid out three per row. The last partial row is padded with empty cells so
		// every cell stays nWidth / 3 wide. For example, 7 entries give rows of 3, 3 and 1 + 2
		// blanks.
		for (int i = 0; i < strQxList.length; i++) {
			if (strQxList[i][0].equals("")) {
				if (nLineNum > 0) {
					for (int k = nLineNum; k < 3; k++) {
						LinearLayout layoutProgEmpty = new LinearLayout(this);
						layoutProgEmpty.setOrientation(LinearLayout.VERTICAL);
						TableLayout.LayoutParams cc = new TableLayout.LayoutParams();
						cc.weight = 1.0f;
						cc.topMargin = (int) (10.0f * scale);
						cc.bottomMargin = (int) (10.0f * scale);
						cc.width = nWidth / 3;
						layoutProgEmpty.setLayoutParams(cc);

						layoutLine.addView(layoutProgEmpty);
					}

					layoutMain.addView(layoutLine);
				}
				break;
			} else {
				if (nLineNum == 0)
					layoutLine = new LinearLayout(this);

				LinearLayout layoutProg = new LinearLayout(this);
				layoutProg.setOrientation(LinearLayout.VERTICAL);
				TableLayout.LayoutParams cc = new TableLayout.LayoutParams();
				cc.weight = 1.0f;
				cc.topMargin = (int) (10.0f * scale);
				cc.bottomMargin = (int) (10.0f * scale);
				cc.width = nWidth / 3;
				layoutProg.setLayoutParams(cc);

				TableLayout.LayoutParams dd = new TableLayout.LayoutParams();
				// Sizes are dp times density. 58 dp at density 2.0 gives 116 px.
				dd.width = (int) (58.0f * scale);
				dd.height = (int) (58.0f * scale);
				dd.gravity = Gravity.CENTER_HORIZONTAL;
				Button bn = new Button(this);
				bn.setLayoutParams(dd);

				// The icon drawable is looked up by the name in the "icon" field.
				bn.setBackgroundResource(getResources().getIdentifier(strQxList[i][3],"drawable", "com.example.ehomeandroid"));
				
				// The tag carries the row index, so the listener can find its entry without
				// capturing i.
				bn.setTag(i);

				// Buttons with codes 8, 18 and 24 are kept for the unread badges in SetNewFlag.
				if (strQxList[i][0].equals("8")) {
					buttonYbtz = bn;
					bYbtz = true;
				} else if (strQxList[i][0].equals("18")) {
					buttonWebmsg = bn;
					bWebmsg = true;
				} else if (strQxList[i][0].equals("24")) {
					buttonJftz = bn;
					bJftz = true;
				}

				// Activity跳转切换视图
				bn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String strTag = v.getTag().toString();
						int nIndex = Integer.parseInt(strTag);
						String strAdbh = strQxList[nIndex][4];

						GetMkAd(strAdbh);

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("Ad_Fj", strMkAdFj);
						bundle.putString("Ad_Url", strMkAdUrl);
						bundle.putString("Ad_Dgbh", strMkAdDgbh);
						bundle.putString("Ad_Fjbig", strMkAdFjbig);

						bundle.putString("AdPayGoldRb", strAdPayGoldRb);

						bundle.putString("Mkmc", strQxList[nIndex][1]);
						intent.putExtras(bundle);
						// The target activity is the class named by url1 inside this package.
						intent.setClassName(SubMainActivity.this,
								"com.example.ehomeandroid."
										+ strQxList[nIndex][2]);
						startActivity(intent);
					}
				});

				layoutProg.addView(bn);

				TextView lb = new TextView(this);
				lb.setGravity(Gravity.CENTER_HORIZONTAL);
				lb.setText(strQxList[i][1]);
				lb.setTextColor(0xff000000);
				layoutProg.addView(lb);

				layoutLine.addView(layoutProg);

				nLineNum++;
				if (nLineNum == 3) {
					nLineNum = 0;

					layoutMain.addView(layoutLine);
				}
			}

		}
	}

	public void payGold() {
		// The key is the ad's bh (dgbh). The value is the date of its last payout.
		final SharedPreferences share = getSharedPreferences("wuyequan",Context.MODE_PRIVATE);
		
		final String strDgbh = strFlashAd[nFlashAdCur - 1][3];
		
		final String strPay = share.getString(strDgbh, "");
		
		boolean bPay = false;
		JspCalendar jc = new JspCalendar();
		String strDate = jc.getDate();
		// Rule "2" pays once per ad ever, because any stored value blocks it. Rule "3" pays once
		// per day, whenever the stored date differs from today. Any other value pays on every
		// click.
		if(strAdPayGoldRb.equals("2")) //每个广告只能领取一次
		{
		  if(strPay.equals("")) bPay = true;
		}
		else if(strAdPayGoldRb.equals("3")) //每个广告每天只能领取一次
		{
			if(!strPay.equals(strDate)) bPay = true;
		}
		else
		{
			bPay = true;
		}
		
		if(bPay)
		{
			// The claim is recorded before the request is sent, and undone if the request
			// fails.
			SharedPreferences.Editor editor = share.edit();
			editor.putString(strDgbh, strDate);
			editor.commit();
			
			new Thread() {
				public void run() {
					try {
						String strDgbh = strFlashAd[nFlashAdCur - 1][3];
						
						String baseUrl = myApp.getServerIp() + "/houseAction!MobilePayGold.action?dgbh=" + strDgbh
								+ "&plotbh=" + myApp.getPlotBh()
								+ "&loginbh=" + myApp.getLoginBh();
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						
						// The reply must be a plain integer, otherwise the catch below swallows
						// it. Only a positive amount shows the gold toast.
						nPayGold = Integer.parseInt(resultString);
						if(nPayGold > 0)
						  mHandler.sendEmptyMessage(8);
					
					} catch (Exception e) {
						e.printStackTrace();
						share.edit().putString(strDgbh, strPay).commit();
					}
				}
			}.start();
		}
	}
}
