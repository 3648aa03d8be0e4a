/*
 * An Android activity that shows a paged, searchable list of people, each with a name, number,
 * position, phone, supervisor and photo, read as JSON from a server whose address comes from
 * MyApplication. ListZl sends the request on a worker thread and saves each photo through
 * returnBitMap. It then hands the page to mHandler, which replaces listItem for page 1 or appends
 * later pages, and shows a toast on failure. Pull-to-refresh and the search dialog restart at page
 * 1, and load-more moves forward while nCurrentPage is below nTotalPage. The worker threads and
 * the main thread both read and write nCurrentPage and nTotalPage.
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

public class YwtxActivity extends Activity  implements XListView.IXListViewListener{

    TextView    textTitle; 
    /**
     * strAd_Fj names an ad image file under /adtffj/ on the server, and strAd_Url is the address
     * opened when the ad image is tapped.
     */
    String strServerIp,strBh,strPlotBh,strAd_Url,strAd_Fj;
    MyApplication myApp;
    Dialog waitDialog; 
    XListView listViewZl;
	/**
	 * Backing list of listItemAdapter; it is changed only inside mHandler, on the main thread.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String,Object>>();
	SimpleAdapter listItemAdapter; 
	String strFind;
	/**
	 * nCurrentPage is set before each request and then overwritten with the server's iCurrentPage;
	 * nTotalPage comes from iTotalPage and limits onLoadMore.
	 */
	int nCurrentPage,nTotalPage;
	private Handler mHandler;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ywtx);
		// Lifts StrictMode's thread checks from API 14 on, so disk or network work on the main
		// thread is not flagged.
		if (Build.VERSION.SDK_INT >= 14) { 
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
			StrictMode.setThreadPolicy(policy);  
		} 	
		
		myApp = (MyApplication)getApplication();
		//得到这个Activity的Extras
		getIntent().getExtras();
		strServerIp = myApp.getServerIp();		
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		nCurrentPage = 1;	//开始是第一页
		strFind = "";
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("业委通讯");
		//设置显示数据项的参数        
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.itemywtx,
            		new String[] {"name","bh","zw","phone","bz","logo"},
            		new int[] {R.id.textViewItemName,R.id.textViewItemBh,R.id.textViewItemZw,R.id.textViewItemPhone,R.id.textViewItemBz,R.id.imageLogo}
			);
		//线程间传递信息
		strAd_Fj = "";
		strAd_Url = "";
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		// Message codes: 1 carries the ad image Uri, 2 replaces the list with page 1, 3 reports a
		// failure, and 4 appends a later page.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
		           case 1:
		            	//显示广告图片
		            	if (msg.obj != null)
		            		imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
			           break;
		           case 2:
		        	   if (waitDialog != null)
		        		   waitDialog.cancel();
		        	   
		        	   // The list is cleared before adding, so a refresh or a new search replaces
		        	   // the rows instead of duplicating them.
		        	   listItem.clear();
					   listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);	
					   listItemAdapter.notifyDataSetChanged();
					   listViewZl.stopRefresh();
					   listViewZl.setRefreshTime(new JspCalendar().getDateTime());
			           break;
		           case 3:
		        	   if (waitDialog != null)
		        		   waitDialog.cancel();
		        	   Toast.makeText(YwtxActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();	
		        	   // Both stop calls are made because the failure may come from either a
		        	   // refresh or a load-more.
		        	   listViewZl.stopRefresh();
					   listViewZl.stopLoadMore();
			           break;
		           case 4:
		        	   if (waitDialog != null)
		        		   waitDialog.cancel();
		        	    
					   // No clear here: page 2's rows, for example, follow page 1's rows.
					   listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);	
					   listItemAdapter.notifyDataSetChanged();
					   listViewZl.stopLoadMore(); 
			           break;
				}				
				super.handleMessage(msg);
			}
		};
		// The ad download runs only when strAd_Fj is non-empty; otherwise the ad view is hidden.
		if (!strAd_Fj.equals(""))
		 {
	          new Thread() {
	              public void run() {
		          		Message msg = new Message();  
		          		msg.what = 1;
		          		String strImageFj=strServerIp + "/adtffj/" + strAd_Fj;
		          		// returnBitMap returns null on failure, and then no message is sent, so
		          		// the ad view stays unchanged.
		          		msg.obj = returnBitMap(strImageFj,strAd_Fj);
		          		if (msg.obj != null)
		          			mHandler.sendMessage(msg);
	              }}.start();
		 }		
		else 
		{	//如果没有广告图，则将广告图象隐藏
    		imageViewAd.setVisibility(View.GONE); 
		}				
		
		//点击广告图
        imageViewAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!strAd_Url.equals(""))
				{
					Intent intent = new Intent();  
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);					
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
				
			    // The EditText gets the id editTextFind so that the positive button can find it
			    // again through the dialog.
			    EditText editMc = new EditText(YwtxActivity.this); 
		        editMc.setId(R.id.editTextFind);
			    AlertDialog.Builder builder = new AlertDialog.Builder(YwtxActivity.this);  
			    builder.setTitle("请输入名称");  
			    builder.setIcon(android.R.drawable.ic_dialog_info);  
			    builder.setView(editMc);
			    builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
			        public void onClick(DialogInterface dialog, int which) {  
			            EditText editFind = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
			            strFind = editFind.getText().toString();
			    		dialog.dismiss();	
			    		// Resetting to page 1 makes the result come back as message 2, which
			    		// replaces the list.
			    		nCurrentPage = 1;	
			    		ListZl();			   		
			        }  
			       });  
			       builder.setNegativeButton("取  消", null);
			       builder.create().show();  
			}
		});
		
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		// Both pull gestures reach onRefresh and onLoadMore through the listener registered below.
		listViewZl.setPullLoadEnable(true);	
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);		
		
		listViewZl.setAdapter(listItemAdapter); 
		// First load: page 1 with an empty search string.
		ListZl();
	}

	/**
	 * Fetches page nCurrentPage for strFind on a worker thread, fills a page list, then posts 2
	 * (page 1), 4 (later page) or 3 (any exception). listItem itself is changed only in the
	 * handler on the main thread.
	 */
	public void ListZl()
	{
		new Thread() {	
            public void run() {
		        try {
		        	
		        	//查询内容编码两次
		        	String strTmpFind = URLEncoder.encode(strFind,"UTF-8");
		        	// The query is encoded twice, so a space becomes "+" and then "%2B", and "%"
		        	// becomes "%25".
		        	strTmpFind = URLEncoder.encode(strTmpFind,"UTF-8");
		    		String baseUrl = strServerIp +  "/ywdaAction!MobileListPage.action" +
		    					"?plotbh=" + strPlotBh +	
		    					"&find=" + strTmpFind  +
		    					"&pageindex=" + Integer.toString(nCurrentPage);

		        	HttpGet httpGet = new HttpGet(baseUrl); 		         
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 
		            // A new client is made for each call and shut down once the body has been
		            // read.
		            httpClient.getConnectionManager().shutdown();
					JSONObject resultJsonObject = new JSONObject(resultString); 
					nTotalPage = 	resultJsonObject.getInt("iTotalPage");   
					// The server's page number replaces the requested one, so choosing message 2
					// or 4 follows what the server reports.
					nCurrentPage = 	resultJsonObject.getInt("iCurrentPage");				
					JSONArray jsonArray = resultJsonObject.getJSONArray("aaData");
					// This page buffer is new on every call; the handler copies it into
					// listItem.
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					
				    //生成明细列表         
					for(int i=0;i<jsonArray.length();i++){ 
						JSONObject jsonobject = jsonArray.getJSONObject(i); 
		                String strId = Integer.toString(jsonobject.getInt("id"));
						String strName = jsonobject.getString("name");	
						String strFileName = jsonobject.getString("photo");
						String strUrl = strServerIp + "/ywphoto/" + strPlotBh + "/" + strFileName; 
						//运行时，动态创建一个HashMap对象
		                HashMap<String, Object> map = new HashMap<String, Object>();
		                map.put("id", strId);
		                map.put("name", strName);		   
		                map.put("bh","编号:" + jsonobject.getString("bh"));
		                map.put("zw","职务:" + jsonobject.getString("zw"));	
		                map.put("phone","电话:" + jsonobject.getString("phone"));
		                map.put("bz","主管:" + jsonobject.getString("bz"));
		                // The logo value is a drawable resource id when no photo is given;
		                // otherwise it is a file Uri, or null, from returnBitMap. SimpleAdapter
		                // binds either kind to imageLogo.
		                if (strFileName.equals(""))
		                	map.put("logo",  R.drawable.wuyequanicon);       
		                else map.put("logo", returnBitMap(strUrl,strFileName));    			
						//往列表添加对象
						pageItems.add(map);		    			
					}	
			    	// Page 1 goes through message 2 (replace), any other page through message 4
			    	// (append).
			    	if (nCurrentPage == 1)
			    		mHandler.obtainMessage(2, pageItems).sendToTarget();
			    	else mHandler.obtainMessage(4, pageItems).sendToTarget();

		        }catch(Exception e)        
		        { e.printStackTrace();
			       	// Undoes the step made by onLoadMore, so the next load-more asks for the same
			       	// page again; for example, a failed page 3 leaves nCurrentPage at 2.
			       	if (nCurrentPage > 1) nCurrentPage--;
			       	mHandler.sendEmptyMessage(3) ;
		        }
            }}.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    /**
     * Downloads url into wuyequan/ywphoto/filename on external storage and returns the file's Uri,
     * overwriting any file already there. It returns null on any IOException or when storage is
     * not mounted. It is called from worker threads.
     */
    public Uri returnBitMap(String url,String filename) {
    	Uri uri;
		String strDir = Environment.getExternalStorageDirectory().getPath();
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		File mars_file = new File(strDir + "/wuyequan/ywphoto");
    		if(!mars_file.exists()){
    			mars_file.mkdirs();
    		}    		
    		File file = new File(strDir + "/wuyequan/ywphoto/" + filename);
    		HttpURLConnection conn = null;
    		InputStream is = null;
    		FileOutputStream fos = null;
    		try {
    			// Comparing canonical paths rejects names such as "../x" that would resolve
    			// outside the photo directory.
    			String strBase = mars_file.getCanonicalPath() + File.separator;
    			if (!file.getCanonicalPath().startsWith(strBase)) {
    				throw new IOException("Invalid file name: " + filename);
    			}
	    	    URL myFileUrl = new URL(url);
	    	    conn = (HttpURLConnection) myFileUrl.openConnection();
	    	    conn.setConnectTimeout(5000);
	    	    conn.setDoInput(true);
	    	    conn.connect();
	    	    
	    	    is = conn.getInputStream();
	    	    
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				// Copies 1024 bytes at a time until read returns -1 at end of stream.
				while(true)
				{
					int len = is.read(buffer);
					if(len==-1)break;
					fos.write(buffer,0,len);
				}
				is.close();
				fos.close();
				uri = Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				uri = null;
			} finally {
				// These closes matter on the exception path; on success the streams were already
				// closed above.
				try { if (is != null) is.close(); } catch (IOException e) { }
				try { if (fos != null) fos.close(); } catch (IOException e) { }
				if (conn != null) conn.disconnect();
			}
    	    	
    	}
    	else
    	{ 
    		// The toast is posted to the UI thread because this method runs on worker threads.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(YwtxActivity.this,"请先安装好SD卡",Toast.LENGTH_LONG).show();
    			}
    		});
    		uri = null;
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
		// With nothing left to load, for example page 3 of 3, the footer is stopped without a
		// request.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		// The page is advanced before ListZl so that the request asks for the next page.
		nCurrentPage += 1;
		ListZl();		
	}
}
