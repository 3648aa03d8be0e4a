/*
 * Shows one page at a time of service entries for the user's estate and service category, fetched
 * as JSON from the server. ListZl fetches a page on a worker thread, refills listItem, and posts
 * message 2 on success or 3 on failure to mHandler, which rebinds the list or rolls the page
 * number back. Pull-down and pull-up on the list move one page back or forward and call ListZl
 * again. Tapping a row passes that row's fields to BrowServinfoActivity, and an optional ad image
 * is cached on external storage by returnBitMap.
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

public class ServinfoActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Rows of the current page only; each map holds the string keys id, title, phone, email, qq,
	 * address, web, bz, photo and jb, which the adapter and the row click handler read.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	String strBh;      	//用户编号
	String strPlotBh;	//管理处编号(小区编号)
	String strFind;		//查询条件
	String strServRb;	//服务分类
	String strServerIp;
	String strAd_Fj;
	String strAd_Url;
	int nTotalPage;		//共多少页
	int nCurrentPage;	//当前页号
	/**
	 * Used to restore nCurrentPage when a fetch fails, so paging resumes from the page still on
	 * screen.
	 */
	int nLoadedPage = 1;	//最近成功加载的页号
	TextView textTitle;
	MyApplication myApp;
	XListView listViewZl;
	Dialog waitDialog;
	
	/**
	 * Runs on the main thread; worker threads post what 1 (ad image Uri in obj), 2 (page loaded)
	 * or 3 (load failed).
	 */
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servinfo);
		// Lifts the main-thread policy checks on API 14 and later, so network or disk calls made
		// on the main thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 13) {
      	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      	    StrictMode.setThreadPolicy(policy);
      	}
	    
		myApp=(MyApplication)getApplication();
		Bundle bundle =getIntent().getExtras();
	
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		// The caller must supply the ServRb and Find extras, because ListZl URL-encodes both
		// strings.
		strServRb = bundle.getString("ServRb");
		strFind = bundle.getString("Find");
		nCurrentPage = 1;
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(strServRb);
		
		//获取广告内容
		strAd_Fj = "";
		strAd_Url = "";
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
	    //显示广告图片
	    mHandler = new Handler(){
	 			@Override
	 			public void handleMessage(Message msg){
	 				switch(msg.what){
	 					case 1:
	 						if (msg.obj != null){ 
	 						imageViewAd.setImageURI (Uri.parse(msg.obj.toString()));
	 						}
	 						break;
	 					case 2:
	 						if (waitDialog != null){
	 							waitDialog.cancel();
	 						}
	 						// Appends the page position to the category, e.g. a category name plus
	 						// "  2/5页" for page 2 of 5.
	 						textTitle.setText(strServRb+"  "+Integer.toString(nCurrentPage)+"/"+Integer.toString( nTotalPage)+"页");
	 						// nCurrentPage here is the value the server returned, so it becomes
	 						// the page to roll back to on a later failure.
	 						nLoadedPage = nCurrentPage;
	 						SimpleAdapter listItemAdapter = new SimpleAdapter(ServinfoActivity.this,listItem,// 数据源 
	 							    R.layout.itemservinfo,//ListItem的XML实现
	 							    //动态数组中对应的键
	 							    new String[] {"title","phone","email","qq","address","web","jb"},
	 							    //itemservinfo里对应的TextView ID
	 							    new int[] {R.id.textViewItemTitle,R.id.textViewItemPhone,R.id.textViewItemEmail,
	 							    		R.id.textViewItemQq,R.id.textViewItemAddress,R.id.textViewItemWeb,
	 							    		R.id.textViewItemJb}
	 							);
	 							
	 						//添加并且显示
	 						listViewZl.setAdapter(listItemAdapter);
	 						listViewZl.stopRefresh();
	 						listViewZl.stopLoadMore();
	 						listViewZl.setRefreshTime(new JspCalendar().getDateTime());
	 						break;
	 					case 3:
	 						if (waitDialog != null){
	 							waitDialog.cancel();
	 						}
	 						Toast.makeText(ServinfoActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
	 						// Example: on page 3, onLoadMore moves to 4; if that fetch fails, the
	 						// page number returns to 3.
	 						nCurrentPage = nLoadedPage;
	 						listViewZl.stopRefresh();
	 						listViewZl.stopLoadMore();
	 						break;
	 					}
	 				super.handleMessage(msg);
	 			}
	 		};
			//显示广告图片
	 		if (!strAd_Fj.equals("")){
	 			// Downloads or reuses the cached ad image off the main thread; the handler is only
	 			// messaged when a Uri came back.
	 			new Thread(){
	 				public void run(){
	 					Message msg = new Message();
	 					msg.what = 1;
	 					// Ad images are served from the adtffj folder on the server and cached
	 					// under the same file name.
	 					String strImageFj = strServerIp+ "/adtffj/" + strAd_Fj;
	 					msg.obj = returnBitMap(strImageFj,strAd_Fj);
	 					if (msg.obj != null){
	 						mHandler.sendMessage(msg);
	 					}
	 				}
		     	}.start();
	 		}else{
	 			imageViewAd.setVisibility(View.GONE);
	 		}
	 		//广告图片点击事件
	 		imageViewAd.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				 // A tap opens the ad link in a browser only when a link is set.
	 				 if (!strAd_Url.equals("")){
	 					 Intent intent=new Intent();  
	 		             intent.setData(Uri.parse(strAd_Url));//Url 就是你要打开的网址
	 		             intent.setAction(Intent.ACTION_VIEW);
	 		             startActivity(intent); //启动浏览器
	 				 }
	 			}
	 		});
		//返回
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//查询
		ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // The fixed id lets the positive-button handler find this EditText again inside
				 // the dialog.
				 EditText editMc = new EditText(ServinfoActivity.this);
				 editMc.setId(R.id.editTextFind);
				 new AlertDialog.Builder(ServinfoActivity.this)     
				 .setTitle("请输入名称")
				 .setIcon(android.R.drawable.ic_dialog_info)
				 .setView(editMc)
				 .setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog,int which) {
						EditText editFind = (EditText) ((AlertDialog)dialog).findViewById(R.id.editTextFind);
					    strFind = editFind.getText().toString();
						dialog.dismiss();
						// A new search always starts again from page 1 and clears the visible rows
						// until the fetch finishes.
						nCurrentPage = 1;
						listViewZl.setAdapter(null);
						//刷新列表
						ListZl();
					}
				})
				.setNegativeButton("取  消", null)
				.create()          
				 .show();
			}
		});
		
		
		//数据列表
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		
		//选择记录
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The list shows a header row at position 0, so position 1 maps to listItem index
				// 0.
				int index=position-1;//点击位置和索引从0开始，但是点击的第一行是表头，所以索引实际上应该是从第2行算起
				// Guards taps on the footer row, whose position lies past the last data row.
				if (index >=listItem.size()){
					System.out.println("found index>size error");
					return;
				}
				
				//获取标题等信息
				String strTitle = listItem.get(index).get("title").toString();
				String strPhone = listItem.get(index).get("phone").toString();
				String strEmail = listItem.get(index).get("email").toString();
				String strQq = listItem.get(index).get("qq").toString();
				String strAddress = listItem.get(index).get("address").toString();
				String strWeb = listItem.get(index).get("web").toString();
				String strBz = listItem.get(index).get("bz").toString();
				String strJb = listItem.get(index).get("jb").toString();
				// Trimmed so that stray spaces around the file name do not make the extension
				// check below fail.
				String strFj = listItem.get(index).get("photo").toString().trim();
				
				//显示服务信息详情
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Title", strTitle );
				bundle.putString("Phone", strPhone );
				bundle.putString("Email", strEmail );
				bundle.putString("Qq", strQq );
				bundle.putString("Address", strAddress );
				bundle.putString("Web", strWeb );
				bundle.putString("Bz", strBz );
				bundle.putString("Jb", strJb );
				bundle.putString("ServRb", strServRb );
				String strImageFj = "";
				//生成附件URL
				if (!strFj.equals("")){
					// Only names ending in .jpg, .bmp or .png, compared case-insensitively, get an
					// image URL; "A.PNG" yields ".png" and qualifies.
					String strTmp = strFj.substring(strFj.length()-4);
					strTmp = strTmp.toLowerCase();
					if (strTmp.equals(".jpg") || strTmp.equals(".bmp") || strTmp.equals(".png")){
						strImageFj = strServerIp + "/servinfofj/" + strFj;
					}
				}
				bundle.putString("Fj_url", strImageFj );
				bundle.putString("Fj_name", strFj );
				bundle.putString("Fj_dir", "tzggfj" );
				intent.putExtras(bundle);
				intent.setClass(ServinfoActivity.this, BrowServinfoActivity.class);
				startActivity(intent);
			}
		});
		
		//刷新列表
		ListZl();
	}
	
	
	/**
	 * Requests page nCurrentPage with the current search text and shows a wait dialog, which
	 * mHandler cancels on either outcome.
	 */
	public void ListZl(){
		//显示等待提示窗
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在获取数据，请稍候....!");  
        waitDialog = builder.create();
        waitDialog.show();
		
		//多线程处理
		new Thread(){
			public void run(){
				try {
					// The search text and the category are each percent-encoded twice, so a space
					// becomes "+" and then "%2B" in the URL.
					String strTmpFind = URLEncoder.encode(strFind, "UTF-8");
					strTmpFind = URLEncoder.encode(strTmpFind, "UTF-8");
					String strTmpServRb = URLEncoder.encode(strServRb, "UTF-8");
					strTmpServRb = URLEncoder.encode(strTmpServRb, "UTF-8");
					// The page index sent is the requested page; plotbh is appended without
					// encoding.
					String baseUrl = strServerIp + "/servinfoAction!MobileList.action?"+
							 "plotbh="+strPlotBh+"&servrb="+strTmpServRb+"&find="+strTmpFind+
							 "&pageindex="+Integer.toString(nCurrentPage);
					HttpGet httpGet=new HttpGet(baseUrl);
					HttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpResponse=httpClient.execute(httpGet);
					String resultString=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					// A new client is made for every request and shut down once the body has been
					// read.
					httpClient.getConnectionManager().shutdown();

					//生成列表数据
					JSONObject jsonobjectTest = new JSONObject(resultString);
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					// The server's page numbers replace the local ones, so the title and the
					// paging limits follow the response.
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					// Rows are replaced, not appended, so the list only ever holds one page.
					listItem.clear();//清除列表
					for (int i=0;i < jsonArray.length();i++){
				           JSONObject jsonobject = jsonArray.getJSONObject(i);
				           String strId = Integer.toString(jsonobject.getInt("id"));
				           String strTitle = jsonobject.getString("mc");
				           String strJb = jsonobject.getString("jb");
				           // Levels one to five stars become that many ★ signs; any other level
				           // text is shown unchanged.
				           if (strJb.equals("一星")){
				        	   strJb = "★";
				           }else if (strJb.equals("二星")){
				        	   strJb = "★★";
				           }else if (strJb.equals("三星")){
				        	   strJb = "★★★";
				           }else if (strJb.equals("四星")){
				        	   strJb = "★★★★";
				           }else if (strJb.equals("五星")){
				        	   strJb = "★★★★★";
				           }
				           HashMap<String, Object> map = new HashMap<String, Object>();                
				           map.put("id", strId);
				           map.put("title", strTitle);//mc
				           map.put("phone", jsonobject.getString("phone"));
				           map.put("email", jsonobject.getString("email"));
				           map.put("qq", jsonobject.getString("qq"));
				           map.put("address", jsonobject.getString("address"));
				           map.put("web", jsonobject.getString("web"));
				           map.put("bz", jsonobject.getString("bz"));
				           map.put("photo", jsonobject.getString("photo"));//photo
				           map.put("jb", strJb);
				           listItem.add(map);
					}
					//发消息，刷新UI
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();	
					// Any failure, such as a network error, bad JSON or a missing key, ends up
					// here, and the rows already added to listItem remain.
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
	
	//加载图片
	public  Uri returnBitMap(final String url,final String filename) {
		// Returns a file Uri for the cached image, downloading it first if it is missing; returns
		// null if storage is not mounted or the download fails.
		Uri ReturnUri = null;
		URL myFileUrl = null;
		String strDir = Environment.getExternalStorageDirectory().getPath(); //获得存储卡的路径  
	    
		//判断SD卡是否已挂载
		String storageState = Environment.getExternalStorageState();
		// The cache folder is created on first use when external storage is mounted.
		if(storageState.equals(Environment.MEDIA_MOUNTED)){
		    File mars_file = new File( strDir+"/wuyequan/adtffj");
	    	    if(!mars_file.exists()){
	    	    	//设置了读写SD卡权限
	    	    	mars_file.mkdirs();
	    	    }
		}else{
		    	// This method runs on a worker thread, so the toast is posted to the UI thread.
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			Toast.makeText(ServinfoActivity.this,"请先安装好SD卡", Toast.LENGTH_LONG).show();
		    		}
		    	});
		    	return ReturnUri;
		}
		File file = new File(strDir+"/wuyequan/adtffj/"+filename);
		// A file with the same name is reused without checking the server again.
		if (file.exists()){
			ReturnUri =  Uri.fromFile(file);
		}else{
			try {
				myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				// Only the connection attempt is limited to 5 seconds; reads have no limit set
				// here.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the response body in 1024-byte chunks until read returns -1 at the end of
				// the stream.
				while((len = is.read(buffer)) != -1){
				    fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
				ReturnUri =  Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O error the caller gets null, and the ad view keeps its previous
					// content.
					return null;
				}
		}
		return ReturnUri;
	}

	/**
	 * 下拉刷新的实现，获取上一页数据
	 */
	@Override
	public void onRefresh() {
			// A pull-down on page 1 only ends the refresh animation, because there is no earlier
			// page.
			if (nCurrentPage > 1){
				listViewZl.setAdapter(null);
				nCurrentPage--;
				ListZl();
			}else{
				listViewZl.stopRefresh();
				System.out.println("dddd");
			}
	}
	
	
	/**
	 * 上拉加载更多的实现，获取下一页数据
	 */
	@Override
	public void onLoadMore() {
			// Stops at the last page the server reported; for example, with 5 pages, a pull-up on
			// page 5 only ends the loading state.
			if (nCurrentPage < nTotalPage){
				listViewZl.setAdapter(null);
				nCurrentPage++;
				ListZl();
			}else{
				listViewZl.stopLoadMore();
			}
	}
}
