/*
 * Shows a paged, searchable list of entries fetched as JSON from the server, with an optional
 * advertisement image above it. onCreate reads settings from MyApplication and the launching
 * Intent, builds the adapter and mHandler, then calls ListZl. Each network call runs on a plain
 * Thread and reports back through mHandler by message code: 1 ad image, 2 first page, 3 error, 4
 * later page, 8 gold toast, 9 enlarged image. nCurrentPage and strFind are shared between UI
 * callbacks and worker threads, and ListZl reads them when its thread runs. returnBitMap caches
 * downloaded images on external storage and returns file Uris for both the ad and each row's logo,
 * and tapping the ad calls payGold, which may record a reward in SharedPreferences and report it
 * to the server.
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Implements IXListViewListener so the list's pull-down and pull-up gestures call onRefresh and
 * onLoadMore.
 */
public class ZbstoreActivity extends Activity implements XListView.IXListViewListener {	
	/**
	 * Backing list of the adapter; it is changed only in mHandler's cases 2 and 4, which run on
	 * the main thread that created the handler.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  
	SimpleAdapter listItemAdapter;
	XListView listViewZl;
	
	MyApplication myApp;	
	/**
	 * Stays true until ListZl first runs, so the wait dialog appears only for the first request.
	 */
	boolean bFirstView;
	Dialog waitDialog;
	String strServerIp;
	String strBh;			//登录编号
	String strPlotBh;
	/**
	 * Reward rule read by payGold; any value other than "2" or "3" lets every tap reach the
	 * server.
	 */
	String strAdPayGoldRb;
	String strMkmc;
	/**
	 * Search text sent with each ListZl request; empty until the search dialog sets it.
	 */
	String strFind;
	TextView textTitle;
	/**
	 * Written by payGold's worker thread and read by the case 8 toast.
	 */
	int nPayGold;
	/**
	 * nTotalPage comes from the latest reply and stays 0 until one arrives.
	 */
	int nCurrentPage,nTotalPage;
	
	String strAd_Dgbh,strAd_Fj,strAd_Url,strAd_Fjbig;
	String strImageURI;
	     
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zbstore);
		
		if(Build.VERSION.SDK_INT>=14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		myApp = (MyApplication)getApplication();		
		Bundle bundle = getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();		
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		
		// The launching Intent must carry extras; Ad_Fj, Ad_Url and Ad_Fjbig are later compared
		// with equals, so they must be non-null strings, empty when unused.
		strMkmc = bundle.getString("Mkmc");

		
		nCurrentPage = 1;
		strFind = "";
		bFirstView = true;
		
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(strMkmc);
		
		// The "logo" value is either a drawable resource id or a file Uri from returnBitMap, and
		// SimpleAdapter binds both kinds to the ImageView.
		listItemAdapter = new SimpleAdapter(this,listItem,R.layout.itemzbstore,  
			new String[] {"mc","addresslist","phonelist","bz","logo"},  
			new int[] {R.id.textViewItemMc,R.id.textViewItemAddress,R.id.textViewItemPhone,
				R.id.textViewItemBz,R.id.imageLogo}  
			);
		
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);		
		// Created on the main thread, so every message sent from the worker threads is handled
		// there and may touch views and listItem.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:	//广告图片下载完毕
					if(msg.obj!=null)
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					break;
				case 2:	//首页
					if(waitDialog!=null)
						waitDialog.cancel();
					listItem.clear();		
					// msg.obj is the pageItems list built by ListZl's thread; case 2 replaces the
					// rows, case 4 appends them.
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);			
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());	
					break;
				case 3:	//错误
					if(waitDialog!=null)
						waitDialog.cancel();
					Toast.makeText(ZbstoreActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();	
					listViewZl.stopRefresh();
					// Both indicators are stopped because the failed request may have come from
					// either a refresh or a load-more.
					listViewZl.stopLoadMore();
					break;
				case 4:	//其他页
					if(waitDialog!=null)
						waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);			
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				case 8:
					//显示得金币Toast
					Toast toast = new Toast(getApplicationContext());
					View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);  
					ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);  
					image.setImageResource(R.drawable.gold);  
					TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);  
					txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");  
					toast.setDuration(Toast.LENGTH_SHORT);  
					toast.setView(layout);  
					toast.show();
					break;
				// msg.obj is the cached file Uri of the enlarged ad image, passed on to
				// BrowPhotoActivity.
				case 9:
					strImageURI = msg.obj.toString();
					//显示放大的图片
					Intent intent = new Intent();  
					Bundle bundle = new Bundle();  
					bundle.putString("ServerIp", strServerIp);  
					bundle.putString("Login_PlotBh", strPlotBh);  
					bundle.putString("ImageURI", strImageURI);  
					intent.putExtras(bundle);  
					//指定intent要启动的类
					intent.setClass(ZbstoreActivity.this,BrowPhotoActivity.class );
					//启动一个新的Activity
					startActivity(intent);
					break;
				}
				super.handleMessage(msg);
			}						
		};
	
		// With an ad file name the image is downloaded in the background and shown by case 1;
		// otherwise the ad view is collapsed to zero height.
		if(!strAd_Fj.equals("")) {
			new Thread(){
				@Override
				public void run() {		
					Message msg = new Message();
					msg.what = 1;
					String strImageFj = strServerIp+"/adtffj/"+strAd_Fj;				
					// returnBitMap gives null when storage is unavailable or the download fails;
					// then no message is sent and the view keeps its layout image.
					msg.obj = returnBitMap(strImageFj,"adtffj",strAd_Fj);
					if(msg.obj!=null)
						mHandler.sendMessage(msg);
				}
			}.start();
		} else {
			ViewGroup.LayoutParams para = imageViewAd.getLayoutParams();
			para.height = 0;
			imageViewAd.setLayoutParams(para);
		}
		
		imageViewAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// payGold runs on every tap and decides by itself whether anything is paid.
				payGold();
				if(!strAd_Url.equals("")) {
					 Intent intent = new Intent();
					 intent.setData(Uri.parse(strAd_Url));//Url 就是你要打开的网址
					 intent.setAction(Intent.ACTION_VIEW);
					 startActivity(intent); //启动浏览器
				} else {
					// Ad_Fjbig only switches this on; the URL and cache name are "big" plus
					// strAd_Fj, so Ad_Fj "a.jpg" fetches <server>/adtffj/biga.jpg and caches it as
					// biga.jpg.
					if(!strAd_Fjbig.equals("")) {
						new Thread(){
							@Override
							public void run() {		
								Message msg = new Message();
								msg.what = 9;
								String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj;				
								msg.obj = returnBitMap(strImageFj,"adtffj","big"+strAd_Fj);
								if(msg.obj!=null)
									mHandler.sendMessage(msg);
							}
						}.start();
					}
				}
			}
		});
		
		
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				finish();
			}
		});
		
		ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// A fixed id lets the positive button find this EditText again through the dialog.
				EditText editMc = new EditText(ZbstoreActivity.this);
				editMc.setId(R.id.editTextFind);
				AlertDialog.Builder builder = new AlertDialog.Builder(ZbstoreActivity.this);				
				builder.setTitle("请输入名称").setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(editMc);
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						EditText editFind = (EditText)((AlertDialog) dialog).findViewById(R.id.editTextFind);
						ZbstoreActivity.this.strFind = editFind.getText().toString();						
						dialog.dismiss();	
						// A new search restarts at page 1, so its reply arrives as case 2 and
						// replaces the whole list.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
				// Positions are shifted by one for the list header; anything outside listItem,
				// such as the header or footer, is only logged.
				int i = position-1;
				if (i<0 || i>=listItem.size()) {  					
					System.out.println("found index>size error");  
				} else {	
					Intent intent = new Intent();			
					Bundle bundle = new Bundle();			
					bundle.putString("Mkmc", strMkmc);  
					// The detail screen gets the raw address and phone, not the prefixed
					// "addresslist" and "phonelist" texts shown in the row.
					bundle.putString("Title", listItem.get(i).get("mc").toString());  
					bundle.putString("Address", listItem.get(i).get("address").toString());
					bundle.putString("Phone", listItem.get(i).get("phone").toString());     
					bundle.putString("Bz", listItem.get(i).get("bz").toString());
					bundle.putString("Photo", listItem.get(i).get("photo").toString());
					intent.putExtras(bundle);				
					//指定intent要启动的类
					intent.setClass(ZbstoreActivity.this, BrowZbstoreActivity.class );
					//显示
					startActivity(intent);
				}
			}
		});		
		
		ListZl();
		
	}
	
    /**
     * Assigned in onCreate before any worker thread that uses it is started.
     */
    private Handler mHandler;

	 public void ListZl()
	 {
			//显示正在请求的Dialog
			if(bFirstView) {			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				
				builder.setMessage("正在获取数据，请稍候....!");
				waitDialog = builder.create();				        					
				waitDialog.show();		
				bFirstView = false;
			}
			
			new Thread(){
					@Override
					public void run() {		
						try {
							// The search text is URL-encoded twice: a space becomes "+" then
							// "%2B", and "%" becomes "%25"; an empty search stays empty.
							String strTmpFind = URLEncoder.encode(strFind,"UTF-8");
							strTmpFind = URLEncoder.encode(strTmpFind,"UTF-8");
							// nCurrentPage and strFind are read when the thread runs, not when
							// ListZl was called.
							String baseUrl = strServerIp+"/zbstoreAction!MobileList.action"+"?plotbh="+strPlotBh+"&find="+strTmpFind+
								"&pageindex="+Integer.toString(nCurrentPage);		
							HttpGet httpGet = new HttpGet(baseUrl);
							HttpClient httpClient = new DefaultHttpClient();
							HttpResponse httpResponse; 
							httpResponse = httpClient.execute(httpGet);
							String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
							httpClient.getConnectionManager().shutdown();
							JSONObject jsonobjectTest = new JSONObject(resultString);
							// The reply's iCurrentPage overwrites nCurrentPage, so the server's
							// value decides whether this page goes through case 2 or 4.
							nTotalPage = jsonobjectTest.getInt("iTotalPage");
							nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
							JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
							// pageItems holds only the latest page and is handed to the
							// handler, which copies it into listItem.
							ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
							// Each row needs id, mc, photo, plotbh, address, phone and bz; a
							// missing key throws, and the whole page goes to the error path.
							for (int i=0;i<jsonArray.length();i++) {
								JSONObject jsonobject = jsonArray.getJSONObject(i);	
								String strId = Integer.toString(jsonobject.getInt("id"));
								String strMc = jsonobject.getString("mc");
								String strFileName = jsonobject.getString("photo");	
								
								String strUrl = strServerIp+"/zbstorefj/"+jsonobject.getString("plotbh").trim()+
										"/" + strFileName;
								HashMap<String, Object> map = new HashMap<String, Object>();  								
								map.put("id",strId);
								map.put("mc",strMc);
								map.put("addresslist","地址:"+jsonobject.getString("address"));
								map.put("phonelist","电话:"+jsonobject.getString("phone"));	
								map.put("address",jsonobject.getString("address"));
								map.put("phone",jsonobject.getString("phone"));	
								map.put("bz",jsonobject.getString("bz"));	
								map.put("photo",jsonobject.getString("photo").trim());
								// An empty photo name shows the nophoto drawable; otherwise the
								// logo is downloaded on this thread, so a page of N photos makes
								// up to N downloads before it appears, and a null result is stored
								// as the logo value.
								if(strFileName.equals(""))
									map.put("logo", R.drawable.nophoto);
								else {
									map.put("logo", returnBitMap(strUrl,"zbstorefj",strFileName));
								}
									
								pageItems.add(map);
							}																										
																						
							// Page 1 replaces the list (case 2); any other page is appended (case
							// 4).
							if(nCurrentPage==1)
								mHandler.obtainMessage(2, pageItems).sendToTarget();
							else
								mHandler.obtainMessage(4, pageItems).sendToTarget();
						}
						catch(Exception e){  
							e.printStackTrace();							
							// Undoes a load-more's increment so the next pull asks for the same
							// page; e.g. at page 2 of 5 onLoadMore sets 3, the request fails, and
							// nCurrentPage goes back to 2.
							if(nCurrentPage>1) nCurrentPage--;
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
     * Caches url as <external storage>/wuyequan/<dir>/<filename> and downloads only when that file
     * is absent; returns null when storage isn't mounted, the name leaves the directory, or an
     * IOException occurs. It blocks on the network, and each caller runs it on a worker thread.
     */
    public Uri returnBitMap(String url,String dir,String filename) {    	
    	Uri uri;
    	//下载函数  
        String strDir = Environment.getExternalStorageDirectory().getPath();  
        String stringURL = url;//定义下载路径  
        String stringFileName = filename;//文件名称 
     
        //如果外部存储可用  
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){ 
        	//创建文件夹目录  
        	File mars_file = new File(strDir+"/wuyequan/"+dir);  
        	// If mkdirs fails, the later FileOutputStream throws an IOException and the method
        	// returns null.
        	if(!mars_file.exists()){  
        		mars_file.mkdirs();
        	}
        	
        	File file = new File(strDir+"/wuyequan/"+dir+"/"+stringFileName); 
        	// Both the target and its tmp-prefixed partner must resolve inside the directory; a
        	// name such as "../x.jpg" returns null before any network access.
        	if(!isInsideDir(mars_file, file) ||
        			!isInsideDir(mars_file, new File(strDir+"/wuyequan/"+dir+"/tmp"+stringFileName))) {
        		return null;
        	}
        	// A cached file with the same name is returned as is and never downloaded again.
        	if(file.exists()) {
        		return  Uri.fromFile(file);
        	}
        	
        	HttpURLConnection conn = null;
        	InputStream is = null;
        	FileOutputStream fos = null;
        	try {  
                //创建连接  
                URL myFileUrl = new URL(stringURL);  
                conn = (HttpURLConnection) myFileUrl.openConnection();  
                // Only the connect phase has a 5-second limit; reads use the connection's default
                // timeout.
                conn.setConnectTimeout(5000);  
                conn.setDoInput(true);  
                conn.connect();  
              
                //先写入临时文件，下载完成后再改名
                File filetmp = new File(strDir+"/wuyequan/"+dir+"/tmp"+stringFileName);
                 
                is = conn.getInputStream(); 
                // Writing to a tmp-prefixed file and renaming it afterward keeps a half-written
                // download from passing the file.exists() check as a cached hit.
                fos = new FileOutputStream(filetmp);
                //创建一个1k缓冲器  
                byte[] buffer = new byte[1024];  
                int len;  
                while((len = is.read(buffer)) != -1){  
                    fos.write(buffer, 0, len);             
                }  
                //读取完毕  
                //关闭文件  
                is.close();  
                fos.close();  
                filetmp.renameTo(file);
   
                uri=Uri.fromFile(file);
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        	uri = null;
	        } finally {
	        	// Closes and disconnects on every path, covering an exception thrown midway
	        	// through the download.
	        	try { if (is != null) is.close(); } catch (IOException e) { }
	        	try { if (fos != null) fos.close(); } catch (IOException e) { }
	        	if (conn != null) conn.disconnect();
	        }  
        } else {
        	// This method runs on worker threads, so the toast is posted to the main thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(ZbstoreActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        	uri = null;
        }
	        
        return uri;
    }

    /**
     * Appending the separator to the canonical base stops a sibling such as "adtffj2/x" from
     * matching the prefix "adtffj"; any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


	   // 下拉刷新
	   @Override
	   public void onRefresh() {
			// Resetting to page 1 makes the reply arrive as case 2, replacing the rows.
			nCurrentPage = 1;			
			ListZl();	
	   }

	   // 上拉获取更多数据
	   @Override
	   public void onLoadMore() {
	       // When nCurrentPage has reached nTotalPage, e.g. page 3 of 3, the footer is stopped
	       // with no request; before any reply nTotalPage is 0, so this also stops early.
	       if(nCurrentPage>=nTotalPage) {
	           listViewZl.stopLoadMore();
	           return;
	       }
	       nCurrentPage++;	
	       ListZl();
	   }

	   public void payGold()
	   {   
		   // The key is strAd_Dgbh and the stored value is the date of that ad's last reward.
		   final SharedPreferences share = getSharedPreferences("wuyequan",Activity.MODE_PRIVATE);
		   final String strPay = share.getString(strAd_Dgbh, "");
		   String strDate = (new JspCalendar()).getDate();
		   //"2":只奖励一次；"3":每天奖励一次
		   if(strAdPayGoldRb.equals("2")) {
			   if(strPay.equals(""))
				   ;
			   else
				   return;
		   } else if(strAdPayGoldRb.equals("3")) {
			   if(strPay.equals(strDate))
				   return;
		   }
		   
		   //记录到Share里
		   SharedPreferences.Editor editor  = share.edit(); 
		   // The date is saved before the server call; a failed upload puts the old value back.
		   editor.putString(strAd_Dgbh,  strDate);     
		   // commit writes synchronously before the thread starts, so a second tap during the
		   // upload already finds the stored date and is stopped by rule "2" or "3".
		   editor.commit();    
		   
		 //向服务器上传
			new Thread(){
				@Override
				public void run() {		
					try {
						String strDgbh = strAd_Dgbh;
						// The ad, plot and login numbers are appended without URL encoding.
						String baseUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+
								"&loginbh="+strBh;
													    	
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse; 
						httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");					
						httpClient.getConnectionManager().shutdown();
						// The reply must be a plain integer. A non-numeric body throws and is
						// logged, and a toast appears only when more than 0 gold is paid.
						nPayGold = Integer.parseInt(resultString);
						if(nPayGold>0) {
							mHandler.sendEmptyMessage(8);
						}
					}
					catch(Exception e){  
						e.printStackTrace();							
						// strPay is the value read before this tap, so an empty one is written
						// back as an empty string, which rule "2" still treats as unpaid.
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}						
				}				
			}.start();		
	   }

}
