/*
 * Shows a paged list of notices for the user's plot, fetched as JSON from the server, together
 * with an optional advertisement image. onCreate reads the server, login and plot identifiers from
 * MyApplication and the title and ad fields from the launching Intent, builds the adapter and the
 * Handler, then loads the first page with ListZl. Background threads for the page fetch, the image
 * download and the gold payment never touch views; instead they post numbered messages to
 * mHandler, which updates the list and shows toasts on the main thread. nCurrentPage and
 * nTotalPage are shared between those threads and the pull-to-refresh callbacks onRefresh and
 * onLoadMore.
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

public class WxtsActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Backing list of listItemAdapter; each map holds id, title, message, author, rqzd, fj, flagzy
	 * and flag, but only title, message, author and flag are bound to the row, the rest feed the
	 * detail screen on click.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	SimpleAdapter listItemAdapter;
	
	TextView textTitle;
	
	XListView listViewZl;
	
	Dialog waitDialog;
	
	/**
	 * 1-based page index sent to the server; it is overwritten by the server's iCurrentPage on
	 * success and stepped back on a failed load-more.
	 */
	int nCurrentPage;
	/**
	 * Page count from the last successful response; stays 0 until one arrives, so load-more does
	 * nothing before the first page loads.
	 */
	int nTotalPage;

	int nScreenWidth;
	int nScreenHeight;
	
	/**
	 * Local file URI of the last image delivered by message 1 or 9.
	 */
	String strImageURI;
	
	MyApplication myApp;
	
	String strServerIp,strBh,strPlotBh,strMkmc;
	
	/**
	 * Ad fields come from Intent extras; an empty string switches the related feature off, and
	 * they are compared with equals, so the launching Intent has to supply Ad_Fj, Ad_Url and
	 * Ad_Fjbig.
	 */
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh,strAdPayGoldRb;
	String strAd_Fjbig;
	/**
	 * Coins granted by the last pay request, written by payGold's worker thread and read when
	 * message 8 builds its toast.
	 */
	int nPayGold;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxts);
		
		// On API 14 and above the thread policy is relaxed to permit everything, so network or
		// disk access on the main thread is not rejected by StrictMode.
		if (Build.VERSION.SDK_INT > 13) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
            permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		myApp = (MyApplication)getApplication();	
		
		// getExtras returns null when the Intent has no extras, so this screen must be started
		// with at least Mkmc and the Ad_ fields.
		Bundle bundle=this.getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		
		strMkmc = bundle.getString("Mkmc");
		
		nCurrentPage=1;
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		//生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		listItemAdapter = new SimpleAdapter(this,listItem,//数据源   
				R.layout.itemwxts,//ListItem的XML布局实现
				new String[] {"title", "message","author","flag"},  //动态数组与ImageItem对应的子项        
				new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageViewFlag}
		);
		
		DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);   
        nScreenWidth = dm.widthPixels;   
        nScreenHeight = dm.heightPixels;
        
        strAd_Fj = bundle.getString("Ad_Fj");
        strAd_Url = bundle.getString("Ad_Url");
        strAd_Dgbh =  bundle.getString("Ad_Dgbh");
        strAd_Fjbig =  bundle.getString("Ad_Fjbig");
        nPayGold=0;

        final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);   
		// Message codes: 1 ad thumbnail ready, 3 first page replaces the list, 4 load failed, 5
		// later page appended, 8 gold toast, 9 big ad image ready. Messages are handled on the
		// main thread after onCreate returns, so listViewZl is already assigned when cases 3 to 5
		// use it.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
           	     case 1:
           	    	strImageURI =msg.obj.toString();
           	    	imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
           	     break;
            	 case 3: 	//list
                 	 if (waitDialog != null) {
                 		 waitDialog.cancel();
            		 }
                 	 // Clearing first makes a refresh replace the list rather than add duplicates
                 	 // of page 1.
                 	 listItem.clear();
                 	 listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                 	 listItemAdapter.notifyDataSetChanged();
                 	 listViewZl.stopRefresh();
                 	 listViewZl.setRefreshTime(new JspCalendar().getDateTime());
                 break;
          	   case 4: 	//list fail
                 	 if (waitDialog != null) {
                 		 waitDialog.cancel();
            		 }
            	 	 Toast.makeText(WxtsActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
            	 	// A failure may come from either a refresh or a load-more, so both indicators
            	 	// are stopped.
            	 	listViewZl.stopRefresh();
            	 	listViewZl.stopLoadMore();
                 break;
            	 case 5:          	
                 	 if (waitDialog != null) {
                 		 waitDialog.cancel();
            		 }
                 	 // Later pages are appended to what is already shown, with no clear.
                 	 listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                 	 listItemAdapter.notifyDataSetChanged();
                 	 listViewZl.stopLoadMore();
                 break;
           	   case 8:
           		   Toast outToast = new Toast(getApplicationContext()); 
           		   View outlayout = getLayoutInflater().inflate(R.layout.ehometoast,null);
           		   ImageView imgLogo=(ImageView) outlayout.findViewById(R.id.imageLogo);
           		   imgLogo.setImageResource(R.drawable.gold);
    		 		TextView txtMsg=(TextView) outlayout.findViewById(R.id.textViewItemMessage);
    		 		txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
    		 		// A duration of 0 equals Toast.LENGTH_SHORT.
    		 		outToast.setDuration(0);
    		 		outToast.setView(outlayout);
    		 		outToast.show();
    		 	break;
           	    case 9:
           	    	strImageURI =msg.obj.toString();
         	    	Intent intent=new Intent();
       				Bundle bundle = new Bundle();
       				bundle.putString("ServerIp", strServerIp);	
       				bundle.putString("Login_PlotBh", strPlotBh);
       				bundle.putString("ImageURI", strImageURI);
       				intent.putExtras(bundle);
       				intent.setClass(WxtsActivity.this, BrowPhotoActivity.class);
       				startActivity(intent);
       			break;
            	}
            	super.handleMessage(msg);
           }
        };
        
        // The thumbnail is fetched only when Ad_Fj is non-empty; message 1 is posted only if
        // returnBitMap produced a URI, which it does not when the download fails or storage is not
        // mounted.
        if (!strAd_Fj.equals("")) {
			new Thread(){
	            public void run() {
	            	Message msg = new Message();
	            	msg.what = 1;
	            	String strImageFj;
	            	strImageFj = strServerIp + "/adtffj/"+ strAd_Fj;
	            	msg.obj = returnBitMap(strImageFj,strAd_Fj);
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
        	public void onClick(View v){
        		// Payment is attempted on every click before choosing the action; a non-empty
        		// Ad_Url takes precedence over the big image.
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
        			new Thread(){
        	            public void run() {
        	            	Message msg = new Message();
        	            	msg.what = 9;
        	            	String strImageFj;
        	            	// The large image is cached under a "big" prefixed name, so it does
        	            	// not collide with the thumbnail file in the same folder.
        	            	strImageFj = strServerIp + "/adtffj/big"+ strAd_Fj;
        	            	msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);
        	            	if (msg.obj!=null)
        	            	{
        	            		mHandler.sendMessage(msg);
        	            	}
        	           }
        			}.start();
        		}
        	}
        });
        
		//返回
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose
				.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);   
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				// List positions are shifted by one against listItem, so row 1 maps to
				// listItem[0]; positions past the data are only logged.
				int nIndex = position-1;
				
				if (nIndex>= listItem.size()) {
					System.out.println("found index>size error");    		    		
				}
				else{													
					String strTitle = listItem.get(nIndex).get("title").toString();
					String strMessage = listItem.get(nIndex).get("message").toString();
					
					// The extension test takes the last four characters lowercased, e.g.
					// "notice.PNG" gives ".png", so Fj_image becomes "是"; any other non-empty
					// attachment keeps "否" but still gets a URL.
					String strFj = listItem.get(nIndex).get("fj").toString().trim();
            		String strFj_image,strFj_url;
            		String strTmp;
            		strFj_image="否";
            		strFj_url = "";
            		if (!strFj.equals(""))
            		{
            			strTmp = strFj.substring(strFj.length()-4);
            			strTmp=strTmp.toLowerCase();           			
            			strFj_url = strServerIp +"/wxtsfj/"+ strPlotBh + "/"+ strFj;           
            			if (strTmp.equals(".jpg")||strTmp.equals(".bmp")||strTmp.equals(".png"))
            			{
            				strFj_image="是";
            			}
            		}
            		
					Intent intent=new Intent();  						
    	    		Bundle bundle = new Bundle();
    	    		bundle.putString("Mkmc", strMkmc);	
    	    		bundle.putString("Title", strTitle);
    	    		bundle.putString("Rq", listItem.get(nIndex).get("rqzd").toString());
    	    		bundle.putString("Message", strMessage);
    	    		bundle.putString("Fj_image", strFj_image);
    	    		bundle.putString("Fj_url", strFj_url);
    	    		bundle.putString("Fj_name", strFj);
    	    		bundle.putString("Fj_dir", "wxtsfj");
    	    		
    	    		intent.putExtras(bundle);
    	    		intent.setClass(WxtsActivity.this, BrowWxtsActivity.class);				
    	    		startActivity(intent); 	
				}
			}
		});
		
		ListZl();
	}

	/**
	 * Fetches page nCurrentPage of the plot's notices on a worker thread and hands the parsed rows
	 * to mHandler as message 3 or 5, or posts message 4 on any failure.
	 */
	public void ListZl()
    {
        new Thread()
        {
            public void run() 
            {
                try
                {
                	String baseUrl = strServerIp+"/wxtsAction!MobileList.action?"
                			+ "plotbh="+ strPlotBh                     			
                			+"&pageindex="+Integer.toString(nCurrentPage);
                	HttpGet httpGet = new HttpGet(baseUrl);   
	            	HttpClient httpClient = new DefaultHttpClient();   
	            	HttpResponse httpResponse = httpClient.execute(httpGet);
	            	String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	            	httpClient.getConnectionManager().shutdown();
                    JSONObject jsonobjectTest = new JSONObject(resultString);
                    // The server's page numbers overwrite the local ones, and iCurrentPage decides
                    // below whether the rows replace or extend the list.
                    nTotalPage = jsonobjectTest.getInt("iTotalPage");
                    nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
                    
                    JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
                    ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
                    // Each aaData element must carry id, title, info, fj, rqzd and flagzy; a
                    // missing key throws, which fails the whole page through message 4.
                    for (int i = 0; i < jsonArray.length(); i++) {
                    	
                    	JSONObject jsonobject = jsonArray.getJSONObject(i);
                    	
                        String strId = Integer.toString(jsonobject.getInt("id"));
                        String strTitle = jsonobject.getString("title");
                        String strMessage = jsonobject.getString("info");
                        String strFj = jsonobject.getString("fj");
                        String strAuthor = "发布日期:"+jsonobject.getString("rqzd");
                        String strFlagzy = jsonobject.getString("flagzy");
                        HashMap<String, Object> map = new HashMap<String, Object>();   	
    	                map.put("id", strId);    	                
    	                map.put("title", strTitle);
    	                map.put("message", strMessage);    	
    	                map.put("author", strAuthor);
    	                map.put("rqzd", jsonobject.getString("rqzd"));
    	                map.put("fj",strFj);
    	                map.put("flagzy", strFlagzy);
    	                // flagzy of "是" selects the zy drawable for the row's flag image; every
    	                // other value selects nzy.
    	                if (strFlagzy.equals("是")){
    	                	map.put("flag",R.drawable.zy);
    	                }
    	                else 
    	                {
    	                	map.put("flag",R.drawable.nzy);
    	                }
    	                
    	                pageItems.add(map);
                    }    
                    // Page 1 means a refresh or the first load, so message 3 replaces the list;
                    // any later page is appended with message 5.
                    if (nCurrentPage==1)
                    {
                    	mHandler.obtainMessage(3, pageItems).sendToTarget();
                    }
                    else
                    {
                    	mHandler.obtainMessage(5, pageItems).sendToTarget();
                    }
               }
               catch(Exception e)
               {
               		e.printStackTrace();
	           		// Undoes the increment made by onLoadMore so the next pull retries the same
	           		// page; page 1 is never lowered.
	           		if (nCurrentPage>1) nCurrentPage=nCurrentPage-1;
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
	   * Caches a downloaded file under wuyequan/adtffj on external storage and returns its file
	   * URI; an existing file is reused without any network access. Returns null on an I/O failure
	   * or when storage is not mounted.
	   */
	  public Uri returnBitMap(String url,String filename) {
	         URL myFileUrl = null;  
	         Uri uri = null;

	         String strDir = Environment.getExternalStorageDirectory().getPath();
	         if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	      	   File mars_file = new File(strDir+"/wuyequan/adtffj");
	      	   if(!mars_file.exists())
	      		   mars_file.mkdirs();
	      	   
	      	   File file = new File(strDir+"/wuyequan/adtffj/"+filename);  
	      	   if(!file.exists())
	      	   {
	      		   
	              HttpURLConnection conn = null;
	              InputStream is = null;
	              FileOutputStream fos = null;
	              try {
	            	  myFileUrl = new URL(url);   
	  	              conn = (HttpURLConnection) myFileUrl.openConnection();  
	  	              // Only the connection phase is bounded, at 5000 ms.
	  	              conn.setConnectTimeout(5000);  
	  	              conn.setDoInput(true);  
	  				  conn.connect();  
	  				  // download to a temporary file first, then rename into the cache
	  				  File filetmp = new File(strDir+"/wuyequan/adtffj/tmp"+filename);  	            
	  		          is = conn.getInputStream();  
	  		          fos = new FileOutputStream(filetmp);  
	  		          byte[]  buffer = new byte[1024];    
	  		          int len = 0; 
	  		          
	  		          while ((len = is.read(buffer))!= -1) { 		        
	  		        	  fos.write(buffer, 0, len); 
	  		          }
	  		          is.close();
	  		          fos.close();
	  		          // The file takes its cache name only after the whole body is written, so a
	  		          // failed download leaves just the tmp file and the next call downloads again
	  		          // because the cache file still does not exist.
	  		          filetmp.renameTo(file);
	  			  } catch (IOException e) {  
	  				e.printStackTrace(); 
	  				return null;
	  			  } finally {
	  				// Streams already closed in the try block are closed again here; those repeat
	  				// closes are ignored.
	  				try { if (is != null) is.close(); } catch (IOException e) { }
	  				try { if (fos != null) fos.close(); } catch (IOException e) { }
	  				if (conn != null) conn.disconnect();
	  				}  	      		  
	      	   }	        	
	            uri = Uri.fromFile(file);  
	         }
	         else
	         {
	           	 // Callers run on worker threads, so the toast is posted to the UI thread.
	           	 runOnUiThread(new Runnable() {
	           	 	@Override
	           	 	public void run() {
	           	 		Toast.makeText(WxtsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
	           	 	}
	           	 });
	         }
	         return uri;  
	  }
	  
	  @Override
	  public void onRefresh() {
		  // Resetting to page 1 makes ListZl's reply arrive as message 3, replacing the list.
		  nCurrentPage = 1;
		  ListZl();
	  }
		
	  @Override
	  public void onLoadMore() {
		  // E.g. with nCurrentPage 3 and nTotalPage 3 the footer is simply stopped and no request
		  // is made.
		  if (nCurrentPage>=nTotalPage) {
			  listViewZl.stopLoadMore();
			  return;
		  }
		  nCurrentPage=nCurrentPage+1;
		  ListZl();
	  }
	  
	  /**
	   * Assigned in onCreate before any worker thread that posts to it is started.
	   */
	  private Handler mHandler;
	  
	  /**
	   * Rewards an ad click according to strAdPayGoldRb: "2" pays at most once per ad, "3" at most
	   * once per day, and any other value pays on every click. The last pay date per ad is kept in
	   * the "wuyequan" preferences under the ad's Dgbh key. E.g. with "3", a stored date equal to
	   * today returns at once, while yesterday's date lets the request go ahead.
	   */
	  public void payGold()
      {
      	final SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
      	final String strPay = share.getString(strAd_Dgbh, "");
      	String strDate = new JspCalendar().getDate();
      	
      	if (strAdPayGoldRb.equals("2"))
      	{
	      	if (!strPay.equals(""))
	      	{
	      		return;
	      	}
      	}
      	else if (strAdPayGoldRb.equals("3"))
      	{
	      	if (strPay.equals(strDate))
	      	{
	      		return;
	      	}
      	}
      	// The date is saved before the request is sent, so repeated clicks are already blocked
      	// while it is in flight.
      	SharedPreferences.Editor editor = share.edit();//获取Editor 
        //得到Editor后，写入需要保存的数据 
        editor.putString(strAd_Dgbh, strDate);
        editor.commit();//提交修改
      	
     	new Thread(){
            public void run() {
           	  try
                 {
           		  String strDgbh = strAd_Dgbh;
           		  String baseUrl = strServerIp+"/houseAction!MobilePayGold.action?" +        	                	     
 	                		"dgbh="+ strDgbh +
 	                		"&plotbh="+ strPlotBh +
 	                		"&loginbh="+ strBh;
 	                	
  	                HttpGet httpGet = new HttpGet(baseUrl);   
  	                HttpClient httpClient = new DefaultHttpClient();   
  	                HttpResponse httpResponse = httpClient.execute(httpGet);
  	              	String resultString = null;
  	              	resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");  	              
  	              	httpClient.getConnectionManager().shutdown();
  	                // The response body must be a plain integer; anything else goes to the catch.
  	                // Zero or a negative value shows no toast.
  	                nPayGold = Integer.parseInt(resultString); 
  	                if (nPayGold>0)
  	                {
  	                	mHandler.sendEmptyMessage(8); 	
  	                }
                }
                catch(Exception e)
                {
                	 e.printStackTrace();
                	 // Puts back the value read before the attempt (empty if this ad was never
                	 // paid), so a failed request does not use up the once-per-ad or once-per-day
                	 // allowance.
                	 share.edit().putString(strAd_Dgbh, strPay).commit();
                }                	    	                
           }
     	}.start();
      	
      }
}
