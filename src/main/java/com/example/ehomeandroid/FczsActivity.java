/*
 * Shows a paged, pull-to-refresh list of posts for the current plot, fetched as JSON from the
 * server, with an optional ad banner above it. Worker threads do all network and file work and
 * report back through mHandler by message code: 1 shows the banner, 2 replaces the list, 4 appends
 * a page, 3 reports failure, 8 shows a gold toast and 9 opens the large ad image. nCurrentPage and
 * nTotalPage are shared between the worker and the list callbacks. onRefresh resets the page to 1
 * and onLoadMore advances it before calling ListZl. Images are cached on external storage by
 * returnBitMap and shown from a file URI.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
 * The listener callbacks onRefresh and onLoadMore are what drive paging through ListZl.
 */
public class FczsActivity extends Activity implements XListView.IXListViewListener {

	XListView listViewZl;
	int nScreenWidth; //手机宽度 
	int nScreenHeight;//手机高度
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views and
	 * listItem.
	 */
	private Handler mHandler;
	//电商推广
	String strAd_Fj;
	/**
	 * The ad extras are read from the intent bundle in onCreate and compared with "" elsewhere.
	 */
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
	String strAdPayGoldRb;
	/**
	 * Written by the payGold worker thread from the server reply and read when message 8 builds
	 * the toast.
	 */
	int nPayGold;
	/**
	 * 提示框
	 */
	Dialog waitDialog;
	/**
	 * Lets only the first ListZl call show the wait dialog; pull refresh and load more rely on the
	 * list's own indicators.
	 */
	boolean bFirstView;//是否第一次打开
	SimpleAdapter listItemAdapter;
	/**
	 * listItem backs the adapter, and pageItems holds one fetched page until the handler copies
	 * it over.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();// 存放文字和图片信息
	
	/**
	 * 服务器地址
	 */
	String strServerIp;
	/**
	 * 登录编号
	 */
	String strBh;
	
	/**
	 * 小区编号，列表数据都在这个小区下面
	 */
	String strPlotBh;
	/**
	 * 模块名称，显示在标题上
	 */
	String strMkmc;

	/**
	 * Page that the next ListZl call requests. The server's iCurrentPage then overwrites it.
	 */
	int nCurrentPage;
	/**
	 * Stays 0 until the first reply arrives, so an early onLoadMore with nCurrentPage 1 sees 1 >=
	 * 0 and stops.
	 */
	int nTotalPage;
	MyApplication myApp;	
	TextView textTitle;
	/**
	 * Holds the file URI of the last ad image shown or opened.
	 */
	String strImageURI;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fczs);
		
		// On API levels above 13, StrictMode is set to permit all operations on the main thread.
		if (android.os.Build.VERSION.SDK_INT > 13) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();    
			 StrictMode.setThreadPolicy(policy);   
		 }
		   						
		myApp = (MyApplication)getApplication();
		
		Bundle bundle =getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		
		// The module name is used as the title and is passed on to the detail screen.
		strMkmc =bundle.getString("Mkmc");
		nCurrentPage = 1;
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
	
	    // 生成适配器的Item和动态数组对应的元素
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itemfczs, // ListItem的XML实现
				new String[] { "title", "zy", "yzbh", "rqzd", "logo" },
				new int[] { R.id.textViewItemTitle, R.id.textViewItemMessage, 
						R.id.textViewItemYzbh, R.id.textViewItemRqzd, R.id.imageLogo });
				
		DisplayMetrics dm = new DisplayMetrics();    
        //取得窗口属性    
        getWindowManager().getDefaultDisplay().getMetrics(dm);    
        //窗口的宽度    
        nScreenWidth= dm.widthPixels;    
        //窗口高度    
        nScreenHeight= dm.heightPixels; 
	
        bFirstView = true;
        
        //电商推广相关
        strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		//gold
		nPayGold = 0;
		
		// Declared final so the handler and the click listener can capture it.
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Puts the downloaded banner image into the ad view from its local file URI.
				case 1:
					// 加载广告图片
					if(!(msg.obj == null)){
						strImageURI = msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}
					break;
				// A page 1 result replaces the whole list, then clears the pull-refresh state and
				// stamps the refresh time.
				case 2:
					if(waitDialog != null) waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Both refresh and load more can lead here, so both indicators are stopped.
				case 3:
					if(waitDialog != null) waitDialog.cancel();
					Toast.makeText(FczsActivity.this,
						"获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				// Later pages are appended after the rows already shown.
				case 4:
					if(waitDialog != null) waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				// Sent only when the server granted more than zero gold.
				case 8:
					// 领取金币提示
	                Toast toast = new Toast(getApplicationContext());  
	                View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);  
	                ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);  
	                image.setImageResource(R.drawable.gold);  
	                TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage); 
	                txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个"); 
	                toast.setDuration(Toast.LENGTH_SHORT);  
	                toast.setView(layout);//显示自定义布局  
	                toast.show();
					break;
				// Opens the image viewer on the downloaded large ad image.
				case 9:
					// 加载广告详细图片
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
		    		bundle.putString("ServerIp", strServerIp);
		    		bundle.putString("Login_PlotBh", strPlotBh);
		    		bundle.putString("ImageURI", strImageURI);		    		
		    		intent.putExtras(bundle);
					intent.setClass(FczsActivity.this,BrowPhotoActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		//电商推广相关
		if(!strAd_Fj.equals(""))
		{
			// 获取广告附件信息
			new Thread() {
				// Downloads the banner into the adtffj cache folder. A null URI sends nothing, so
				// the banner stays empty.
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					String strImageFj =strServerIp + "/adtffj/"+strAd_Fj;
					msg.obj =returnBitMap(strImageFj,"adtffj",strAd_Fj);		
					if(!(msg.obj == null)){
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			// With no ad attachment, the banner's height is set to 0 so it takes no space.
			ViewGroup.LayoutParams para;  
	        para = imageViewAd.getLayoutParams();  
	        para.height=0; 
	        imageViewAd.setLayoutParams(para);
		}
		
		// 点击广告响应事件
		imageViewAd.setOnClickListener(new View.OnClickListener() {
			// Gold is handled first on every tap. An ad URL then takes precedence over the large
			// image.
			@Override
			public void onClick(View v) {
				//广告金币
				payGold();
				
				//上级广告页面定义了跳转
				if(!strAd_Url.equals("")){
					Intent it = new Intent();    
				    it.setData(Uri.parse(strAd_Url));    
				    it.setAction(Intent.ACTION_VIEW);    	
				    startActivity(it);
				}else if(!strAd_Fjbig.equals("")){
					// 获取广告附件信息
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = 9;
							// The large image is fetched under "big" followed by the small
							// attachment name, and cached under that same name.
							String strImageFj =strServerIp + "/adtffj/"+"big"+strAd_Fj;
							msg.obj =returnBitMap(strImageFj,"adtffj","big"+strAd_Fj);		
							if(!(msg.obj == null)){
								mHandler.sendMessage(msg);
							}
						}
					}.start();
				}
			}		
		});
		
		
		//新增功能
        ImageButton buttonNew=(ImageButton)findViewById(R.id.imageButtonRight);
        // Opens SetFczsActivity with the server, plot and login values.
        buttonNew.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
        		Intent intent = new Intent();
        		Bundle bundle = new Bundle();
        		bundle.putString("ServerIp", strServerIp);
        		bundle.putString("Login_PlotBh", strPlotBh);
        		bundle.putString("Login_Bh", strBh);
        		intent.putExtras(bundle);
        		intent.setClass(FczsActivity.this,SetFczsActivity.class);
        		startActivity(intent);
      		
            } 
        });
        
		//返回按钮
        ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	FczsActivity.this.finish();   		
            } 
        });
        
        // Both pull refresh and load more are enabled, and this activity receives both callbacks.
        listViewZl =(XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		// 为ListView绑定点击事件监听
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					 
					// Positions count the list's first view, so position 1 maps to listItem index
					// 0. Out-of-range taps are ignored.
					int i = position-1; // 因为添加了第一个View
					if (i < 0 || i >= listItem.size()) {
						System.out.println("found index>size error");
					} else {
						String strTitle = listItem.get(i).get("title").toString();
						String strMessage = listItem.get(i).get("message").toString();
						String strFj = listItem.get(i).get("fj").toString().trim();
						Intent intent = new Intent();
			    		Bundle bundle = new Bundle();
			    		bundle.putString("Mkmc", strMkmc);
			    		bundle.putString("Title", listItem.get(i).get("title").toString());
			    		bundle.putString("Yzbh", listItem.get(i).get("yzbh").toString());
			    		bundle.putString("Rqzd", listItem.get(i).get("rqzd").toString());
			    		bundle.putString("Message", listItem.get(i).get("message").toString());
			    		bundle.putString("Fj", listItem.get(i).get("fj").toString());

			    		intent.putExtras(bundle);
			    		intent.setClass(FczsActivity.this,BrowFczsActivity.class);
			    		startActivity(intent);
					}
				}
			});
		// 获取数据并且显示
		ListZl();
	}
	
	
	// 获取数据并且显示
	public void ListZl() {
		
		// bFirstView is cleared here, so the wait dialog appears only once for this activity.
		if (bFirstView) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("正在获取数据，请稍候....!");
			waitDialog = builder.create();
			waitDialog.show();
			bFirstView = false;
		}
		// 获取数据
		new Thread() {
			// Runs off the main thread. Any exception, from the network, JSON, or a short date,
			// fails the whole page.
			public void run() {
				try {
					// 按页获取列表数据
					String strUriJson =strServerIp + "/fczsAction!MobileList.action?plotbh="+strPlotBh+"&pageindex="
							+Integer.toString(nCurrentPage);;
					
					HttpGet httpGet = new HttpGet(strUriJson);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");// 返回json格式
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					
					// The server's page numbers replace the local ones, so the page it reports
					// decides between replace and append.
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					nCurrentPage =jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					
					// The worker fills only pageItems. The adapter's listItem is changed only
					// in the handler, on the main thread.
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("title");
						String strZy = jsonobject.getString("zy");
						String strMessage= jsonobject.getString("message").trim();
						// Three passes over the message. First, entities of 1 to 10 letters are
						// dropped. Then whole tags are dropped. Last, any stray ">"
						// or "<" is dropped. Example: "a&nbsp;<b>x</b>" becomes "ax".
						strMessage = strMessage.replaceAll("\\&[a-zA-Z]{1,10};", "");//无意义的空格换成空
						strMessage = strMessage.replaceAll("<[^>]*>", "");//除尖括号内的内容均清除
						strMessage = strMessage.replaceAll("[<>]", "").trim();//无意义的尖括号换成空
						
						String strFj= jsonobject.getString("fj");
						// Image URL built from the server, the fczsfj folder, the item's trimmed
						// plotbh and its attachment name.
						String strUrl =strServerIp + "/fczsfj/"+jsonobject.getString("plotbh").trim()+"/"+strFj;										
				
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("zy", strZy);
						map.put("message", strMessage);
						map.put("yzbh", "发布人:" + jsonobject.getString("yzbh").trim());
						// Keeps the first 16 characters of rqzd. A shorter string throws, which
						// fails the page.
						map.put("rqzd",
								"发布日期:" + jsonobject.getString("rqzd").substring(0, 16));
						map.put("fj", strFj);
						// With no attachment, the logo is a drawable resource id. Otherwise it is
						// a cached file URI, which may be null.
						if(strFj.equals("")){
							map.put("logo", R.drawable.wuyequanicon);
						}else{							
							map.put("logo",returnBitMap(strUrl,"fczsfj",strFj));
						}
						pageItems.add(map);						
					}
					// Page 1 goes out as message 2 to replace the list, and any other page as
					// message 4 to append.
					if (nCurrentPage == 1) {
						mHandler.obtainMessage(2, pageItems).sendToTarget();
					} else {
						mHandler.obtainMessage(4, pageItems).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Undoes the onLoadMore increment so the next load more retries the same page.
					// Page 1 stays at 1.
					if (nCurrentPage > 1) nCurrentPage--;
					mHandler.sendEmptyMessage(3);
				}
			};
		}.start();
	}

	/**
	 * Inflates R.menu.main and returns true so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//加载图片函数
    public Uri returnBitMap(String url,String dir,String filename)
	{
        //获得SD卡根目录路径
        String strDir = Environment.getExternalStorageDirectory().getPath();
        // Returns null when storage is not mounted, the name leaves the folder, or the download
        // fails. Otherwise it returns a file URI.
        Uri uriImage;
        //判断sd卡挂载状态
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
        	// Called from worker threads, so the toast is posted to the UI thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(FczsActivity.this,
        				"请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        	uriImage =null;
        }else {
        	//文件路径
        	File mars_file = new File(strDir+"/wuyequan/"+dir);
	        // Creates the cache folder and its parents on first use.
	        if(!mars_file.exists()) {
	        	        mars_file.mkdirs();
	            }       
	        //文件名
	        File file =new File(strDir+"/wuyequan/"+dir+"/" + filename);    
	         // 如果指定文件存在，返回URI    	        		 
            if(!isInsideDir(mars_file, file)
            		|| !isInsideDir(mars_file, new File(strDir+"/wuyequan/"+dir+"/tmp"+ filename))) {
            	// Both the final and the temporary name must resolve inside the folder. A filename
            	// like "../a.jpg" gives null and no download.
            	uriImage =null;
            }else if(file.exists()) { 
            	// A cached file is returned without any network access.
            	uriImage =Uri.fromFile(file);
            }else{
            	//文件不存在，下载
            	HttpURLConnection conn = null;
            	InputStream is = null;
            	FileOutputStream fos = null;
            	try { 
            		URL myFileUrl = new URL(url);
            		conn = (HttpURLConnection)myFileUrl.openConnection();
            		// Only the connect step gets a 5000 ms limit. Reads have no timeout set here.
            		conn.setConnectTimeout(5000);
            		conn.setDoInput(true);
            		conn.connect();
            		
            		// The download goes to a "tmp" file that is renamed at the end, so a partial
            		// download never sits under the final name.
            		File filetmp =new File(strDir+"/wuyequan/"+dir+"/tmp"+ filename); 
            		is = conn.getInputStream();
            		fos = new FileOutputStream(filetmp);
            		// Copies in 1024-byte chunks until read returns -1.
            		byte[] buffer = new byte[1024];
            		int len = 0;
            		while((len = is.read(buffer))!= -1)
            		{
            			fos.write(buffer, 0, len);
            		}
            		is.close();
            		fos.close();
            		//最后将完整文件改名
            		filetmp.renameTo(file);
            		// 返回URI 
            		uriImage =Uri.fromFile(file);
            	} 
            	catch (IOException e) {
            		e.printStackTrace();
            		// An I/O failure gives null. The caller then sends no message or stores a null
            		// logo.
            		uriImage =null;
            	} 		
            	finally {
            		// Releases the streams and the connection even when the copy fails partway
            		// through.
            		try { if (is != null) is.close(); } catch (IOException e) { }
            		try { if (fos != null) fos.close(); } catch (IOException e) { }
            		if (conn != null) conn.disconnect();
            	}

            }
        }      		    	       			
		return uriImage;
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator is added so
	 * base "/a/b" does not accept "/a/b2/x". A resolution error counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}


	@Override
	public void onRefresh() {
		// A refresh always starts again from page 1, and its result replaces the list.
		nCurrentPage = 1;
		ListZl();
	}


	@Override
	public void onLoadMore() {
		// At the last page nothing is fetched. For example, page 3 of 3 just stops the load-more
		// indicator.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}

	//金币增加函数
	public void payGold(){
		// strPay holds the value stored for this ad before the tap, so a failed request can
		// restore it.
		final String strPay;
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		strPay = share.getString(strAd_Dgbh , "");
		String strDate = new JspCalendar().getDate();
		
		boolean bGetPay = true;
		// Mode "2" pays once per ad, because any stored value blocks it. Mode "3" pays once per
		// day, because it compares with today's date. Any other mode pays every time.
		if(strAdPayGoldRb.equals("2")){
			bGetPay = strPay.equals("");
		}else if(strAdPayGoldRb.equals("3")){
			bGetPay = !strPay.equals(strDate);
		}
		
		if(bGetPay){
			// The date is stored before the request is made, and the old value is put back if the
			// request later fails.
			SharedPreferences.Editor editor = share.edit();
			// Restoring strPay on failure puts back the empty value in mode "2", so the ad becomes
			// payable again.
			editor.putString(strAd_Dgbh, strDate);
			editor.commit();
			
			new Thread() {
				public void run() {
					try {
						String strDgbh = strAd_Dgbh;
						String strUriJson =strServerIp + "/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+
								"&loginbh="+strBh;
						HttpGet httpGet = new HttpGet(strUriJson);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");// 返回获得的金币数
						httpClient.getConnectionManager().shutdown();
						// A reply that is not a number throws, and the old value is put back. nPayGold is
						// written on this thread and read by message 8.
						nPayGold = Integer.parseInt(resultString);
						// The toast appears only for a positive amount. A zero reply keeps the
						// stored date.
						if(nPayGold > 0){
							mHandler.sendEmptyMessage(8);
						}	
						
					} catch (Exception e) {
						e.printStackTrace();
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}
				};
			}.start();
		}
		
	}
	
}
