/*
 * Shows a paged, pull-to-refresh list of sellers for one group, fetched as JSON from the server,
 * with an optional advertisement image above it. onCreate reads the group, search text and ad
 * fields from the intent extras, binds an adapter over listItem and calls ListZl. ListZl runs the
 * request on a background thread and posts the parsed rows to mHandler, which replaces the list
 * for page 1 or appends later pages. Ad images and seller logos are cached on external storage by
 * returnBitMap and shown by file URI. Clicking a row opens SailrbActivity through showSailwz;
 * clicking the ad first calls payGold, then opens a link, a seller page or a larger image.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

public class ZgjsellerActivity extends Activity implements XListView.IXListViewListener  {

	MyApplication myApp;
	XListView listViewZl;
	/**
	 * Rows backing the adapter; they are changed only inside mHandler, so on the UI thread, and
	 * are also read by the item click and showSailwz.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	/**
	 * One-based page number for the next request; ListZl overwrites it with the server's
	 * iCurrentPage and steps it back by one on a failed later page.
	 */
	int nCurrentPage;
	/**
	 * Set from iTotalPage; it stays 0 until the first response, so onLoadMore stops at once before
	 * any page has arrived.
	 */
	int nTotalPage;
	private Handler mHandler;
	String strGroupBh;
	String strGroupMc;
	String strFind;
	String strAd_Dgbh;
	String strAd_Fj;
	String strAd_Url;
	String strAd_Fjbig;
	String strImageURI;
	TextView textTitle;
	Dialog waitDialog;
	/**
	 * Makes ListZl show the wait dialog on its first call only.
	 */
	boolean  bFirstView;
	PopupWindow popupWindow;
	/**
	 * Index into listItem that showSailwz reads.
	 */
	int nCurrentRow;
	/**
	 * Written by payGold's worker thread and read by the handler's what 8 toast.
	 */
	int nPayGold;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgjseller);		
		
		// permitAll switches off every StrictMode thread check for the main thread on API 14 and
		// above.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		myApp = (MyApplication)getApplication();
		// Ad_Fj, Ad_Url and Ad_Fjbig must be non-null, because equals is called on them below.
		Bundle bundle = getIntent().getExtras();
		strGroupBh = bundle.getString("GroupBh");
		strGroupMc = bundle.getString("GroupMc");
		nCurrentPage = 1;
		bFirstView = true;
		strFind = bundle.getString("Find");
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;

		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(strGroupMc);
		
		
		// The keys bind in order to the view ids; "logo" holds either a drawable resource id or a
		// file Uri, and SimpleAdapter can bind either one to the ImageView.
		listItemAdapter = new SimpleAdapter(this,listItem,R.layout.itemzgjseller, 												
			        new String[] {"mc","addresslist","phonelist","bz","logo"},
			       new int[] {R.id.textViewItemMc,R.id.textViewItemAddress,R.id.textViewItemPhone,R.id.textViewItemBz,R.id.imageLogo}
			 );				
		
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		// Created on the UI thread, so these cases run there: 1 ad image ready, 2 first page, 3
		// load failure, 4 open the current row, 6 next page, 8 gold toast, 9 open the big image.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
					case 1:
						if(msg.obj != null){
							imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
						}						
						break;
					case 2:
			    		if(waitDialog != null){
			    			waitDialog.cancel();
			    		}
			    		listItem.clear();
			    		listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
			    		listItemAdapter.notifyDataSetChanged();  
			    		listViewZl.stopRefresh();
			    		listViewZl.setRefreshTime(new JspCalendar().getDateTime());
			    		// When the first page holds exactly one seller, this screen closes and
			    		// that seller opens directly, with row 0 as the current row.
			    		if(listItem.size() == 1){
			    			finish();
			    			nCurrentRow = 0;
			    			showSailwz();
			    		}
			    		break;
					case 3:
			    		if(waitDialog != null){
			    			waitDialog.cancel();
			    		}
			    		Toast.makeText(ZgjsellerActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();	    		
			    		// Both calls are made because the failing request may have come from a
			    		// refresh or from a load-more.
			    		listViewZl.stopRefresh();
			    		listViewZl.stopLoadMore();
			    		break;
					case 4:
						showSailwz();
						break;
					case 6:
						if(waitDialog != null){
			    			waitDialog.cancel();
			    		}
			    		// Later pages are appended to the existing rows, not swapped in.
			    		listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
			    		listItemAdapter.notifyDataSetChanged(); 
			    		listViewZl.stopLoadMore(); 
						break;
					case 8:
						Toast toast = new Toast(getApplicationContext());
						View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);
						ImageView imageViewItem = (ImageView) layout.findViewById(R.id.imageLogo);
			    		imageViewItem.setImageResource(R.drawable.gold);
						TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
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
						intent.setClass(ZgjsellerActivity.this, BrowPhotoActivity.class);	
						startActivity(intent);	
						break;
				}
				super.handleMessage(msg);
			}
		};
		
		// The message is sent only when returnBitMap yields a URI, so a failed download leaves the
		// ad view empty but visible.
		if(!strAd_Fj.equals("")){			
			new Thread(){
				public void run(){
					Message msg = new Message();
					msg.what = 1;
    			
					String strImageFj =  myApp.getServerIp() + "/adtffj/" + strAd_Fj;    			
					msg.obj =returnBitMap(strImageFj,"adtffj",strAd_Fj);    			
					if(msg.obj != null){
						mHandler.sendMessage(msg);
					}
				} 
			}.start();			
		}else{
			imageViewAd.setVisibility(View.GONE);
			
		}
		

		imageViewAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payGold();
				if(!strAd_Url.equals("")){							
					if(strAd_Url.length() >=4 && strAd_Url.toUpperCase().substring(0, 4).equals("HTTP")){	
						Intent intent = new Intent();        
						intent.setData(Uri.parse(strAd_Url));
						intent.setAction(Intent.ACTION_VIEW); 
						startActivity(intent); 	
					}else{
						Intent intent=new Intent();			
						Bundle bundle = new Bundle();
						bundle.putString("SellerBh", strAd_Url);
						bundle.putString("SellerMc", "");
						bundle.putString("SellerPhone", "");
						bundle.putString("Wzrb", "");
						bundle.putString("Find", "");
						intent.putExtras(bundle);            
						intent.setClass(ZgjsellerActivity.this, SailwzActivity.class);
						startActivity(intent);
					}
				}else{
					// With no URL and a big attachment name, the image is cached under a "big"
					// prefix and shown in BrowPhotoActivity through message 9.
					if(!strAd_Fjbig.equals("")){			
						new Thread(){
							public void run(){
								Message msg = new Message();
								msg.what = 9;
			    			
								String strImageFj =  myApp.getServerIp() + "/adtffj/big" + strAd_Fj;    			
								msg.obj =returnBitMap(strImageFj,"adtffj","big"+strAd_Fj);    			
								if(msg.obj != null){
									mHandler.sendMessage(msg);
								}
							} 
						}.start();			
					}
				}
			}
		});
		
		ImageButton buttonClose = (ImageButton) findViewById(
				R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//右拉菜单
		ImageButton buttonRight = (ImageButton) findViewById(
			R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){			
				// The previous popup is closed first, so only one menu is open at a time.
				if(popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;   			
				}
				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				final float scale = dm.density;
				final View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenuzgjseller, null, false);
				// The size is 120 by 95 dp converted with the screen density; at density 2.0 that
				// is 240 by 190 px, and the drop-down offset of 7 dp becomes 14 px.
				popupWindow= new PopupWindow(popupWindow_view, (int)(120*scale), (int)(95*scale), true);
				// A background drawable is needed so the popup closes on an outside touch or the
				// back key.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v,0,(int)(7*scale));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);        
				popupWindow.update();				
				LinearLayout menuButtonCart = (LinearLayout) popupWindow_view.findViewById(
					R.id.menuCart);
				menuButtonCart.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						popupWindow.dismiss();
						Intent intent=new Intent();			
						Bundle bundle = new Bundle();
						bundle.putString("SellerPhone", "");
						intent.putExtras(bundle);            
						intent.setClass(ZgjsellerActivity.this, CartActivity.class);
						startActivity(intent);	
					}
				});
				LinearLayout menuButtonFind = (LinearLayout) popupWindow_view.findViewById(
					R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						popupWindow.dismiss();
						final EditText editMc = new EditText(ZgjsellerActivity.this);
						editMc.setId(R.id.editTextFind);
						AlertDialog.Builder builder = new AlertDialog.Builder(ZgjsellerActivity.this);
						builder.setTitle("请输入名称");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setView(editMc);				
						builder.setPositiveButton("确  定",
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									// The input is found through the id set on the EditText above;
									// an empty string is accepted and becomes an empty find
									// parameter.
									EditText editFind = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
									strFind = editFind.getText().toString();    					
									dialog.dismiss();
									// A new search starts again from page 1, so the handler
									// replaces the list.
									nCurrentPage = 1;
									ListZl();
								}
							});
						builder.setNegativeButton("取  消", null);		       	
				        builder.create().show();
					}
				});
			}
		});
		
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				int i = position - 1;
				// A tap on the header or footer gives an index outside listItem and is ignored.
				if(i < 0 || i >= listItem.size()){
					System.out.println("found index>size error");
				}else{
					nCurrentRow = i;
					showSailwz();
				}
			}
		});
		ListZl();
	}
	
	/**
	 * Builds the list request from the group, the application's plot and location, the search text
	 * and nCurrentPage, then parses the reply on a worker thread and reports through mHandler with
	 * what 2, 6 or 3.
	 */
	public void ListZl(){
    	if(bFirstView){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("正在获取数据，请稍候....!");    		
    		waitDialog = builder.create();
    		waitDialog.show();    		
    		bFirstView = false;
    	}
		new Thread() {
			public void run() {
				try {
					// Each text parameter is URL-encoded twice; for example "a b" becomes "a+b"
					// and then "a%2Bb".
					String strTmpFind = java.net.URLEncoder.encode(strFind, "UTF-8");	
					strTmpFind = java.net.URLEncoder.encode(strTmpFind, "UTF-8");	
					String strTmpGroupMc = java.net.URLEncoder.encode(strGroupMc, "UTF-8");	
					strTmpGroupMc = java.net.URLEncoder.encode(strTmpGroupMc, "UTF-8");
					
					String strTmpProvince = java.net.URLEncoder.encode(myApp.getProvince(), "UTF-8");	
					strTmpProvince = java.net.URLEncoder.encode(strTmpProvince, "UTF-8");
					String strTmpCity = java.net.URLEncoder.encode(myApp.getCity(), "UTF-8");	
					strTmpCity = java.net.URLEncoder.encode(strTmpCity, "UTF-8");	
					String strTmpArea = java.net.URLEncoder.encode(myApp.getArea(), "UTF-8");
					strTmpArea = java.net.URLEncoder.encode(strTmpArea, "UTF-8");
					
					final String baseUrl = myApp.getServerIp() + "/sellerAction!MobileList.action?groupmc=" 
															+ strTmpGroupMc 
															+ "&plotbh=" + myApp.getPlotBh()
															+ "&province=" + strTmpProvince
															+ "&city=" + strTmpCity
															+ "&area=" + strTmpArea
															+ "&find=" + strTmpFind
															+ "&pageindex=" + Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
			            //发起GET请求
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					httpClient.getConnectionManager().shutdown();
					//解析json数据
					JSONObject jsonobjectTest = new JSONObject(resultString);
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					// The page number the server returns, not the one requested, decides below
					// whether the rows replace or extend the list.
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						// A missing key or non-integer id throws JSONException; the catch below
						// then drops the whole page.
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strMc = jsonobject.getString("mc");		
						String strFileName = jsonobject.getString("photo");
						
						String strUrl =  myApp.getServerIp() + "/sellerfj/" + strFileName;						
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("mc", strMc);
						map.put("bh", jsonobject.getString("bh").trim());
						map.put("addresslist", "地址:" + jsonobject.getString("address"));
						map.put("phonelist", "电话:" + jsonobject.getString("phone"));
						map.put("address", jsonobject.getString("address"));
						map.put("phone", jsonobject.getString("phone"));
						map.put("bz", "主营:" + jsonobject.getString("bz"));
						map.put("photo", jsonobject.getString("photo").trim());
						if(strFileName.equals("")){
							map.put("logo", R.drawable.nophoto);
						}else{
							// Logos are fetched one after another on this thread before the page
							// is posted; a failed fetch leaves a null logo for that row.
							map.put("logo", returnBitMap(strUrl,"sellerfj",strFileName));
						}
						pageItems.add(map);		
					}
					if(nCurrentPage == 1){
						mHandler.obtainMessage(2, pageItems).sendToTarget();
					}else{
						mHandler.obtainMessage(6, pageItems).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// This undoes the increment from onLoadMore so the same page can be requested
					// again; page 1 stays at 1.
					if(nCurrentPage > 1) nCurrentPage--;
					mHandler.sendEmptyMessage(3);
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
	 * Returns a file Uri for the cached copy at external storage/wuyequan/dir/filename,
	 * downloading it first when it is missing. The result is null when storage is not mounted,
	 * when a path falls outside the folder or when the download fails. It does network and disk
	 * work, so callers here run it off the UI thread; the storage toast is posted back with
	 * runOnUiThread.
	 */
	public Uri returnBitMap(String url,String dir,String filename){ 		
		Uri uri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		 
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File mars_file = new File(strDir + "/wuyequan/" + dir);			
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}

			File file = new File(strDir + "/wuyequan/" + dir
					+ "/" + filename);
			// Both the final and the temporary path must resolve inside the cache folder, so a
			// name such as "../x" is refused.
			if (!isInsideDir(mars_file, file)
					|| !isInsideDir(mars_file, new File(strDir + "/wuyequan/" + dir + "/tmp" + filename))) {
				return uri;
			}
			
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
					
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try { 
					URL myFileUrl = new URL(url); 
					conn = (HttpURLConnection)myFileUrl.openConnection(); 
					conn.setConnectTimeout(5000);
					conn.setDoInput(true); 
					conn.connect(); 	
					// The data goes to a "tmp"-prefixed file and is renamed only after the whole
					// body is written, so a broken download is never found by the exists check
					// above.
					File filetmp = new File(strDir + "/wuyequan/" + dir
							+ "/tmp" + filename);
					is = conn.getInputStream(); 
					fos = new FileOutputStream(filetmp);

					byte buffer[] = new byte[1024];
					int len = 0;
					//把数据存入路径+文件名
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer,0,len);
					}
					is.close(); 
					fos.close();
					filetmp.renameTo(file);
					uri = Uri.fromFile(file);
						
				} catch (IOException e) { 
					e.printStackTrace(); 
				} finally {
					// The closes are repeated here so the streams and connection are released on
					// the exception path too.
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				} 
		 	
			}	
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ZgjsellerActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
 
		return uri;
	}

	private boolean isInsideDir(File dir, File f) {
		try {
			// The trailing separator stops a sibling such as ".../adtffj2/x" from matching the
			// base ".../adtffj"; a path that cannot be resolved counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
    public void onRefresh() {
    	// A refresh always asks for page 1, so the handler replaces the list.
    	nCurrentPage = 1;
        ListZl();
        
    }
    
    public void onLoadMore() {
    	// For example, with page 3 of 3 already loaded the footer is stopped and no request is
    	// made.
    	if(nCurrentPage >= nTotalPage){
    		listViewZl.stopLoadMore();
    		return;
    	}
    	nCurrentPage ++;
        ListZl();
    }
    
    /**
     * Pays gold for an ad click at most as often as getAdPayGoldRb allows, keyed by strAd_Dgbh in
     * the "wuyequan" preferences, where the stored value is the date of the last payout.
     */
    public void payGold(){
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		boolean btmp = false;
		// "2" pays once ever per ad, "3" pays once per calendar day, and any other value pays on
		// every click.
		if(myApp.getAdPayGoldRb().equals("2")){
			if(strPay.equals("")){
				btmp = true;
			}
		}else if(myApp.getAdPayGoldRb().equals("3")){
			if(!strPay.equals(strDate)){
				btmp = true;
			}
		}else{
			btmp = true;
		}
		if(btmp){
			// The date is saved before the request so quick repeat clicks don't pay twice; the
			// catch below puts back the old value if the request fails.
			SharedPreferences.Editor editor = share.edit();
			editor.putString(strAd_Dgbh, strDate);
			editor.commit();
			new Thread() {
				public void run() {
					try {
						String strDgbh = strAd_Dgbh;
						final String baseUrl = myApp.getServerIp() + "/houseAction!MobilePayGold.action?dgbh=" 
														+ strDgbh 
														+ "&plotbh=" + myApp.getPlotBh()
														+ "&loginbh=" + myApp.getLoginBh();
								
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						           //发起GET请求
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
						httpClient.getConnectionManager().shutdown();
						// The reply body must be a plain integer; anything else throws and is
						// treated as a failure, and only a positive amount shows the toast.
						nPayGold = Integer.parseInt(resultString);
						if(nPayGold > 0){
							mHandler.sendEmptyMessage(8);
						}
					} catch (Exception e) {
						e.printStackTrace();
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}
				}
			}.start();
		}
    }
    
    /**
     * Opens SailrbActivity for listItem[nCurrentRow] with its bh, mc and phone and empty Wzrb and
     * Find; nCurrentRow must be a valid index before this is called.
     */
    public void showSailwz(){
		Intent intent=new Intent();			
		Bundle bundle = new Bundle();
		
		bundle.putString("SellerBh", listItem.get(nCurrentRow).get("bh").toString());
		bundle.putString("SellerMc", listItem.get(nCurrentRow).get("mc").toString());
		bundle.putString("SellerPhone", listItem.get(nCurrentRow).get("phone").toString());
		bundle.putString("Wzrb", "");
		bundle.putString("Find", "");
		intent.putExtras(bundle);            
		intent.setClass(ZgjsellerActivity.this, SailrbActivity.class);
		startActivity(intent);
    }
    

}
