/*
 * Shows a paged, pull-to-refresh list of entries fetched as JSON from the server, with an optional
 * advertisement image above it. Worker threads do all network and file work and post results to
 * mHandler by message code: 1 shows the ad image, 3 replaces the list with page one, 5 appends a
 * later page, 4 reports failure, 8 shows the gold reward toast and 9 opens the large ad image.
 * nCurrentPage and nTotalPage are shared between the list callbacks and the fetch thread. Ad
 * images are cached on external storage by returnBitMap. Clicking the ad calls payGold, which
 * limits rewards per ad through SharedPreferences.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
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

public class CwzsActivity extends Activity implements XListView.IXListViewListener{
	
	String strServerIp;
	String strBh;
	String strPlotBh;
	/**
	 * Set from iTotalPage in each server reply; stays 0 until the first reply arrives, so
	 * onLoadMore does nothing before then.
	 */
	int nTotalPage;
	int nCurrentPage;
	String strMkmc;
	String strAd_Fj;
	String strAd_Url;
	/**
	 * Chooses the reward rule in payGold: "2" pays once per ad, "3" once per day, any other value
	 * on every click.
	 */
	String strAdPayGoldRb;
	/**
	 * Used both as the SharedPreferences key holding the last paid date and as the dgbh request
	 * parameter.
	 */
	String strAd_Dgbh;
	int nPayGold;
	String strAd_Fjbig;
	
	MyApplication myApp;
	TextView textTitle;

	XListView listViewZl;	
	SimpleAdapter listItemAdapter;
	/**
	 * Backing list of the adapter; it is changed only inside handleMessage, so only the UI thread
	 * mutates it.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
    
	Dialog waitDialog;
	
	String strImageURI;
	
	int nScreenWidth;
	int nScreenHeight;	
	
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cwzs);

		// On API levels above 13 the main thread's StrictMode policy is replaced with one that
		// permits everything, so disk or network calls made on it are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 13) 
        {  
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
            StrictMode.setThreadPolicy(policy); 
        }
		
        myApp=(MyApplication)getApplication();
        

        Bundle bundle=this.getIntent().getExtras();
        
        strServerIp=myApp.getServerIp();
        strBh=myApp.getLoginBh();
        strPlotBh=myApp.getPlotBh();
		strAdPayGoldRb=myApp.getAdPayGoldRb();
        strMkmc=bundle.getString("Mkmc");
        
        // Paging starts at page 1; ListZl sends this value as pageindex.
        nCurrentPage=1;
		
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc")); 
		

        // Binds the title, message and rqzd keys of each map in listItem to the three text views
        // of the itemcwzs row layout.
        listItemAdapter = new SimpleAdapter(this,listItem,
                R.layout.itemcwzs, new String[] {"title", "message","rqzd"},
                new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemRqzd}
                );
        //screen width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;  

      //广告
        strAd_Fj=bundle.getString("Ad_Fj");
        strAd_Url=bundle.getString("Ad_Url");
        strAd_Dgbh=bundle.getString("Ad_Dgbh");
        strAd_Fjbig=bundle.getString("Ad_Fjbig");
        // Overwritten by the payGold thread with the server's reply and read when message 8 builds
        // its toast.
        nPayGold=0;
        
        final ImageView imageViewAd= (ImageView) findViewById(R.id.imageViewAd);

		// Created on the UI thread, so handleMessage runs there; it must exist before the threads
		// started below and in ListZl post to it.
		mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				case 1:
					imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					break;
				// Page one result: the list is cleared and refilled, so a refresh never duplicates
				// rows.
				case 3:
					if (waitDialog != null) 
					{
						waitDialog.cancel();
					}
					listItem.clear();	
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl. stopRefresh();
					listViewZl. setRefreshTime(new JspCalendar().getDateTime());
	        		break;
				// Failure can come from either a refresh or a load-more, so both indicators are
				// stopped.
				case 4:
					if (waitDialog != null) 
					{
						waitDialog.cancel();
					}
					Toast.makeText(CwzsActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					listViewZl. stopRefresh();
					listViewZl. stopLoadMore();
	        		break;
				// A later page is appended after the rows already shown.
				case 5:
					if (waitDialog != null) 
					{
						waitDialog.cancel();
					}
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl. stopLoadMore();
					break;
				case 8:
	        		Toast toast = new Toast(getApplicationContext());	
	                LayoutInflater inflater = getLayoutInflater();
	                View layout = inflater.inflate(R.layout.ehometoast,null);
	                ImageView 	iamgeLogo=(ImageView)layout.findViewById(R.id.imageLogo);
	                iamgeLogo.setImageResource(R.drawable.gold);                         
	                TextView lbTitle= (TextView) layout.findViewById(R.id.textViewItemMessage);
	                lbTitle.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
	                toast.setDuration(Toast.LENGTH_SHORT);
	                toast.setView(layout);
	                toast.show();
					break;
				// msg.obj is the file URI of the cached large image, passed to BrowPhotoActivity
				// with the server and plot numbers.
				case 9:
					strImageURI=msg.obj.toString();
					Intent intentP = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intentP.putExtras(bundle);
					intentP.setClass(CwzsActivity.this, BrowPhotoActivity.class);
					startActivity(intentP);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		
		// The extras must carry Ad_Fj; if it is absent, equals throws a NullPointerException.
		if (!strAd_Fj.equals(""))
		{
			new Thread() 
			{
				public void run() 
				{
					Message msg = new Message();
					msg.what = 1;
					// With server S and Ad_Fj "a.jpg" this requests S/adtffj/a.jpg and caches it
					// locally as a.jpg.
					String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;					
					msg.obj=returnBitMap(strImageFj,strAd_Fj);
					
					// returnBitMap returns null when storage is not mounted or the download fails;
					// then no message is sent and the image stays empty.
					if (msg.obj!=null)
					{
						mHandler.sendMessage(msg);
					}
				}
			}.start();			
		}
		else
		{
			imageViewAd.setVisibility(View.GONE);
		}
		imageViewAd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Runs on every click before any navigation; payGold itself decides whether a
				// reward is due.
				payGold();
				
				if (!strAd_Url.equals(""))
				{
					Intent intent = new Intent();        
					intent.setData(Uri.parse(strAd_Url)); 
					intent.setAction("android.intent.action.VIEW");     
					startActivity(intent);
				}
				else if (!strAd_Fjbig.equals(""))
				{
					new Thread() 
					{
						public void run() 
						{
							Message msg = new Message();
							msg.what = 9;
							// Only Ad_Fjbig is tested for emptiness, but the name fetched is "big"
							// plus Ad_Fj: "a.jpg" gives S/adtffj/biga.jpg, cached as biga.jpg.
							String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;					
							msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);				
							if (msg.obj!=null)
							{
								mHandler.sendMessage(msg);
							}
						}
					}.start();			
				}
			}});	
		
		//Click Close
		ImageButton buttonClose= (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		listViewZl =(XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);

		listViewZl.setAdapter(listItemAdapter); 
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is shifted down by one to index listItem; positions outside
				// the list after the shift are logged and ignored.
				int i=arg2-1;
				
				if (i < 0 || i >= listItem.size())
				{
					System.out.println("found index>size error");
				}
				else
				{
					// Each row map carries the keys written in ListZl, so every get below finds a
					// value.
					String strTitle = listItem.get(i).get("title").toString();
					String strMessage = listItem.get(i).get("message").toString();
					
					Intent intent = new Intent();
					Bundle bundle= new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Title", strTitle);
					bundle.putString("Message", strMessage);
					bundle.putString("Rqzd", listItem.get(i).get("rqzd").toString());
					bundle.putString("Khbh", listItem.get(i).get("khbh").toString());
					bundle.putString("Bz", listItem.get(i).get("bz").toString());
					bundle.putString("Zsrb", listItem.get(i).get("zsrb").toString());
					bundle.putString("Dj", listItem.get(i).get("dj").toString());
					bundle.putString("Address", listItem.get(i).get("address").toString());
					bundle.putString("Phone", listItem.get(i).get("phone").toString());					
					intent.putExtras(bundle);
					intent.setClass(CwzsActivity.this, BrowCwzsActivity.class);
					startActivity(intent);
				}
			}
        });		
		

		ListZl();
	}
	
	/**
	 * Fetches page nCurrentPage on a new thread. The reply holds iTotalPage, iCurrentPage and the
	 * aaData rows; each row becomes a map of display and detail fields. The page number in the
	 * reply overwrites nCurrentPage, and it decides whether message 3 or 5 is sent; any exception
	 * sends message 4 instead.
	 */
	public void ListZl() {
		new Thread() {
			public void run() {
				try 
				{
					String getUrl=strServerIp+"/cwzsAction!MobileList.action?plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);	
  	                
	                HttpGet httpGet = new HttpGet(getUrl);
	                HttpClient httpClient = new DefaultHttpClient();	
	                HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
	    	   		String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	    	   		httpClient.getConnectionManager().shutdown();
	    	   		
	    			JSONObject jsonobjectTest=new JSONObject(resultString);
	    			// Written from this worker thread and read by onLoadMore on the UI thread.
	    			nTotalPage=jsonobjectTest.getInt("iTotalPage");
	    			nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
	    			
	    			JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");
	    	   		ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
	    			for (int i=0;i<jsonArray.length();i++)
	    			{
	    				JSONObject jsonobject=jsonArray.getJSONObject(i);
    					String strId=Integer.toString(jsonobject.getInt("id"));
    					String strTitle=jsonobject.getString("cwbh");
    					// Builds the four-line row summary, the lines joined with \r\n.
    					String strMessage="类别:"+jsonobject.getString("zsrb")
    							+"\r\n价格:"+jsonobject.getString("dj")
    							+"\r\n位置:"+jsonobject.getString("address")
    							+"\r\n联系电话:"+jsonobject.getString("phone")
    							;
    						                	
	                	HashMap<String, Object> map = new HashMap<String, Object>();
	 
	                	map.put("id", strId);
	                	map.put("title", strTitle);
	                	map.put("message", strMessage);
	                	// The date is prefixed for display, while the detail fields below are
	                	// trimmed for the detail screen.
	                	map.put("rqzd", "发布日期:"+jsonobject.getString("rqzd"));
	                	
	                	map.put("khbh", jsonobject.getString("khbh"));
	                	map.put("zsrb", jsonobject.getString("zsrb").trim());
	                	map.put("dj", jsonobject.getString("dj").trim());
	                	map.put("address", jsonobject.getString("address").trim());
	                	map.put("phone", jsonobject.getString("phone").trim());
	                	map.put("bz", jsonobject.getString("bz").trim());
	                	
	                	pageItems.add(map);
	    			}	   	
	    			// The branch uses the page number the server returned, not the one requested.
	    			if (nCurrentPage==1)
	    			{
	    				mHandler.obtainMessage(3, pageItems).sendToTarget();
	    			}
	    			else
	    			{
	    				mHandler.obtainMessage(5, pageItems).sendToTarget();
	    			}
	    			
				} 
				catch (Exception e) 
				{
					e.printStackTrace();					
					// Undoes the increment made by onLoadMore: if loading page 3 fails the counter
					// returns to 2, so the next load-more asks for page 3 again; page 1 stays 1.
					if (nCurrentPage>1) nCurrentPage--;
					mHandler.sendEmptyMessage(4);
				}
			}
		}
		.start();
		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu inflated from R.menu.main.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Returns a file URI for the image cached under wuyequan/adtffj on external storage. An
	 * existing file is returned without any network access. Otherwise the image is copied into a
	 * "tmp"-prefixed file and renamed only after the copy finishes. The result is null when
	 * storage is not mounted or an IOException occurs.
	 */
	public Uri returnBitMap(String url,String filename) {
		Uri resultUrl=null;
		String strDir=Environment.getExternalStorageDirectory().getPath();
    	if (android.os.Environment.MEDIA_MOUNTED.equals( android.os.Environment.getExternalStorageState())) { 
    		File mars_file=new File(strDir+"/wuyequan/adtffj");
    		if (!mars_file.exists())
    		{
    			mars_file.mkdirs();
    		}
    		
    		File file=new File(strDir+"/wuyequan/adtffj/"+filename); 
    		if (file.exists())
    		{
    			return Uri.fromFile(file);
    		}
    		else
    		{
    			 HttpURLConnection conn = null;
    			 InputStream is = null;
    			 FileOutputStream fos = null;
    			 try {  
    			      URL myFileUrl = new URL(url);  
    			      conn = (HttpURLConnection) myFileUrl.openConnection();
    			      // Connection attempts give up after 5000 ms; no read timeout is set.
    			      conn.setConnectTimeout(5000);
    			      conn.setDoInput(true);
    			      conn.connect();
    			      File filetmp=new File(strDir+"/wuyequan/adtffj/tmp"+filename); 
    			      is = conn.getInputStream();
    			      fos = new FileOutputStream(filetmp);
    			      //将输入流中的数据写入临时文件
    			      int len = 0;  
    			      byte []buf = new byte[1024];  
    			      while((len = is.read(buf)) != -1)  {  
    			          fos.write(buf, 0, len);  
    			      }  
    			      is.close();
    			      fos.close();  
    			      // The finished copy takes the final name, so the existence check above finds
    			      // only fully written downloads.
    			      filetmp.renameTo(file);
    			      
    			      resultUrl=Uri.fromFile(file);  	
    			     
    			  } catch (IOException e) {  
    			      e.printStackTrace();  
    			  } finally {
    			      // Closes the streams on exception paths too; closing again after the normal
    			      // path's close has no effect.
    			      try { if (is != null) is.close(); } catch (IOException e) { }
    			      try { if (fos != null) fos.close(); } catch (IOException e) { }
    			      if (conn != null) conn.disconnect();
    			  }  
    			 
    		}                    
          } 
    	else
        {
        	// This method runs on worker threads, so the toast is posted to the UI thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(CwzsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }    	
		return resultUrl;
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes ListZl send message 3, which replaces the list.
		nCurrentPage=1;
		ListZl();		
	}

	@Override
	public void onLoadMore() {
		// No request once the last page is shown: with 3 total pages and page 3 current, only the
		// indicator is stopped.
		if (nCurrentPage>=nTotalPage)
		{
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();		
	}	
	
	/**
	 * Rule "2" allows a reward only while no value is stored for the ad. Rule "3" blocks it when
	 * the stored value equals today's date. Today's date is stored before the request, so rapid
	 * repeated clicks do not pay twice.
	 */
	public void payGold(){
		final SharedPreferences share = getSharedPreferences("wuyequan",Context.MODE_PRIVATE);		
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate=new JspCalendar().getDate();
		
		boolean isCanPay=false;
		if (strAdPayGoldRb.equals("2"))
		{
			isCanPay=strPay.equals("")?true:false;
		}
		else if (strAdPayGoldRb.equals("3"))
		{
			isCanPay=strPay.equals(strDate)?false:true;
		}
		else
		{
			isCanPay=true;
		}
		
		if (isCanPay)
		{
			SharedPreferences.Editor editor = share.edit();  
			editor.putString(strAd_Dgbh, strDate);  
			editor.commit();  
			new Thread() {
				public void run() {
					try 
					{
						String strDgbh=strAd_Dgbh;
						String getUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;					
		                HttpGet httpGet = new HttpGet(getUrl);
		                HttpClient httpClient = new DefaultHttpClient();	
		                HttpResponse httpResponse;
						httpResponse = httpClient.execute(httpGet);
		    	   		String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
		    	   		httpClient.getConnectionManager().shutdown();
		    	   		// The reply body must be a plain integer count of gold; anything else
		    	   		// throws and takes the catch path.
		    	   		nPayGold=Integer.parseInt(resultString);
		    	   		if (nPayGold>0)
		    	   		{
		    	   			// The toast is shown only when the server grants more than zero gold.
		    	   			mHandler.sendEmptyMessage(8);
		    	   		}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();						
						// Restores the previous value so a failed request does not use up the
						// allowance: under rule "3" with yesterday's date stored, today's date is
						// written, the request fails and yesterday's date returns, so the next
						// click today pays again.
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}
				}
			}
			.start();
		}
	}
}
