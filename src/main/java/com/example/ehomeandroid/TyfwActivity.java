/*
 * Shows a paged list of service entries for the current plot, fetched from the server as JSON,
 * beneath an optional ad image that is downloaded once and cached on external storage. Network and
 * file work runs on plain background threads, which post results to mHandler by code: 1 sets the
 * ad image, 3 replaces the list, 6 appends to it, 4 reports failure, 8 shows the gold toast and 9
 * opens the large ad image. nCurrentPage and nTotalPage are shared between those threads and the
 * UI thread: onRefresh and onLoadMore set the page before calling ListZl, and each server response
 * overwrites both.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class TyfwActivity extends Activity implements XListView.IXListViewListener{
    /**
     * Backing data for listItemAdapter, changed only in handleMessage on the UI thread; every map
     * carries the keys title, message, rqzd, bz, dj and phone that the item click reads.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    
    private Handler mHandler;
    TextView textTitle;
    XListView listViewZl;
    SimpleAdapter listItemAdapter;
    MyApplication myApp;
    Dialog waitDialog;
    int nScreenWidth;
    int nScreenHeight;
    /**
     * Page last requested or loaded; ListZl overwrites it with the server's iCurrentPage, and
     * nTotalPage stays 0 until the first response arrives.
     */
    int nCurrentPage;
    int nTotalPage;
    String strServerIp;
    String strBh;
    String strPlotBh;
    String strAd_Fj;
    String strAd_Url;
    String strAd_Dgbh;
    String strAd_Fjbig;
    String strAdPayGoldRb;
    String strMkmc;
    String strImageURI;
    /**
     * Written by the payment thread and read by handler case 8 for the toast text.
     */
    int nPayGold;
   
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tyfw);
        
        
        // Lifts StrictMode's checks on the calling UI thread for API levels above 13.
        if (Build.VERSION.SDK_INT > 13) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                    permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        myApp = (MyApplication)getApplication();
        Bundle bundle = this.getIntent().getExtras();
        strServerIp = myApp.getServerIp();
        strBh = myApp.getLoginBh();
        strPlotBh = myApp.getPlotBh();
        strAdPayGoldRb = myApp.getAdPayGoldRb();
        // The launching Intent must carry extras; Ad_Fj, Ad_Url and Ad_Fjbig are later compared
        // with equals, so they must be non-null, with empty meaning absent.
        strMkmc = bundle.getString("Mkmc");
        nCurrentPage = 1;

        textTitle = (TextView)findViewById(R.id.textTitle);
        textTitle.setText(bundle.getString("Mkmc"));
        //生成适配器的Item和动态数组对应的元素
        listItemAdapter = new SimpleAdapter(this,listItem,
            R.layout.itemtyfw,   //ListItem的XML布局实现
            new String[] {"title", "message", "rqzd"}, //动态数组与ListItem对应的子项
            //ListItem的XML文件里面的三个TextView ID
            new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemRqzd}
        );

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);     
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        
        strAd_Fj = bundle.getString("Ad_Fj");
        strAd_Url = bundle.getString("Ad_Url");
        strAd_Dgbh = bundle.getString("Ad_Dgbh");
        strAd_Fjbig = bundle.getString("Ad_Fjbig");
        nPayGold = 0;
        
        final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);	        
        // Built on the UI thread in onCreate, so handleMessage runs there and may touch views and
        // listItem.
        mHandler = new Handler() {   
            @Override   
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                	// msg.obj is the file Uri returned by returnBitMap.
                	imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
                    break;
                case 3:
                	// First-page result: the old rows are replaced, the pull-to-refresh header is
                	// closed and the refresh time is stamped.
                	if(waitDialog!=null) waitDialog.cancel();
                	listItem.clear();
                	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                	listItemAdapter.notifyDataSetChanged();
                	listViewZl.stopRefresh();
                	listViewZl.setRefreshTime(new JspCalendar().getDateTime());
                	break;
                case 4:
                	// Failure can come from either a refresh or a load-more, so both indicators
                	// are stopped.
                	if(waitDialog!=null) waitDialog.cancel();
                    Toast.makeText(TyfwActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
                    listViewZl.stopRefresh();
                    listViewZl.stopLoadMore();
                    break;
                case 6:
                	if(waitDialog!=null) waitDialog.cancel();
                	// Later pages are appended to what is already shown.
                	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                	listItemAdapter.notifyDataSetChanged();
                	listViewZl.stopLoadMore();
                	break;
                case 8:
                	// Custom toast built from the ehometoast layout, showing the amount stored in
                	// nPayGold.
                	Toast toast = new Toast(getApplicationContext());
                	LayoutInflater inflater = getLayoutInflater();
                	View    layout = inflater.inflate(R.layout.ehometoast, null);
                	ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
                	image.setImageResource(R.drawable.gold);
                	TextView  txtMsg = (TextView)layout.findViewById(R.id.textViewItemMessage);
                	txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");      	
                	toast.setDuration(Toast.LENGTH_SHORT);
                	toast.setView(layout);
                	toast.show();
                	break;
                case 9:
                	// msg.obj is the local Uri of the cached large image, handed on to
                	// BrowPhotoActivity.
                	strImageURI = msg.obj.toString();
                	Intent intent = new Intent();               	
                	Bundle bundle = new Bundle();
                	bundle.putString("ServerIp", strServerIp);
		            bundle.putString("Login_PlotBh", strPlotBh);
        			bundle.putString("ImageURI", strImageURI);
        			intent.putExtras(bundle);
                	intent.setClass(TyfwActivity.this, BrowPhotoActivity.class);
                	startActivity(intent);
                    break;
                }
                super.handleMessage(msg);   
            }   
        };   
         
        // An empty Ad_Fj means there is no ad, so the image view is hidden instead of loaded.
        if(!strAd_Fj.equals("")) {
	        new Thread(){
	            @Override
	            public void run() {  
	      		    Message msg = new Message();
	                msg.what = 1;
		        	String strImageFj = strServerIp+"/adtffj/"+strAd_Fj; 
		            // returnBitMap gives null when the download fails or storage is not mounted;
		            // then no message is sent and the view keeps its layout image.
		            msg.obj = returnBitMap(strImageFj, strAd_Fj);
		            if (msg.obj!=null) {
		            	mHandler.sendMessage(msg);
		            }
	            }
	        }.start(); 
        } else {
        	imageViewAd.setVisibility(View.GONE);
        }
        
        imageViewAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// payGold runs on every click and decides for itself whether a payment is due.
				payGold();
				// A link takes precedence; only without one is the large image shown.
				if (!strAd_Url.equals("")) {
					Intent intent = new Intent();   
				    intent.setData(Uri.parse(strAd_Url));      
				    intent.setAction(Intent.ACTION_VIEW);      
				    startActivity(intent);   
				} else if(!strAd_Fjbig.equals("")) {
					new Thread(){
			            @Override
			            public void run() {  
			      		    Message msg = new Message();
			                msg.what = 9;
				        	// The large image's name is built from Ad_Fj with a "big" prefix,
				        	// while Ad_Fjbig is only tested for emptiness; for Ad_Fj "a.jpg" the
				        	// download is <server>/adtffj/biga.jpg, cached as biga.jpg.
				        	String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj; 				        	 
				            msg.obj = returnBitMap(strImageFj, "big"+strAd_Fj);
				            if (msg.obj!=null) {
				            	mHandler.sendMessage(msg);
				            }
			            }
			        }.start(); 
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
        	    		    
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		// Both pull gestures call back into this activity's onRefresh and onLoadMore.
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);	
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    		@Override
	    		public void onItemClick(AdapterView<?> arg0, View arg1,
	    				int arg2, long arg3) {
	    			//传递的参数是单行数据，-1，是减去定义在最前面的label
	    			int nIndex = arg2-1;
	    			// The row position counts the list header, so position 1 maps to listItem
	    			// index 0.
	    			if(nIndex>=listItem.size())
	    			{   	    				
	    				System.out.println("found index>size error");
	    			} else {
	    				// All values read here are strings put by ListZl, and rqzd still carries
	    				// its date label prefix.
	    				String strTitle = listItem.get(nIndex).get("title").toString();
		    			String strMessage = listItem.get(nIndex).get("message").toString();
	    				
		    			Intent intent = new Intent();
		    			Bundle bundle = new Bundle();    
		    			bundle.putString("Mkmc", strMkmc);
		    			bundle.putString("Title", strTitle);
		    			bundle.putString("Message", strMessage);
		    			bundle.putString("Rqzd", listItem.get(nIndex).get("rqzd").toString());
		    			bundle.putString("Bz", listItem.get(nIndex).get("bz").toString());
		    			bundle.putString("Dj", listItem.get(nIndex).get("dj").toString());
		    			bundle.putString("Phone", listItem.get(nIndex).get("phone").toString());
		    			intent.putExtras(bundle);
		    			intent.setClass(TyfwActivity.this, BrowTyfwActivity.class);
		    			startActivity(intent);   	    				
	    			}   				
	    		}

        });
		
        // First load: nCurrentPage is 1, so the result arrives as message 3.
        ListZl();           
    }
    
    /**
     * Loads page nCurrentPage on a new thread; callers set nCurrentPage first, and the page number
     * the server returns decides whether the rows replace or extend the list.
     */
    public void ListZl(){    	
    	new Thread(){
            @Override
            public void run() {
            	try {
            		// Query values are concatenated unencoded; plot P1 and page 2 give
            		// <server>/tyfwAction!MobileList.action?plotbh=P1&pageindex=2.
            		String strUrl = strServerIp+"/tyfwAction!MobileList.action?plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);  	            	
            		HttpGet httpGet = new HttpGet(strUrl);
            		HttpClient httpClient = new DefaultHttpClient(); 
            		HttpResponse httpResponse = httpClient.execute(httpGet); 
            		// The whole body is read as UTF-8 before the connection manager is shut down.
            		String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            		httpClient.getConnectionManager().shutdown();
            		JSONObject jsonobjectTest = new JSONObject(resultString); 	            		
            		nTotalPage = jsonobjectTest.getInt("iTotalPage");
            		nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
            		JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData"); 	            		
	            	ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>(); //新建当前页的数组
	            	for(int i=0; i<jsonArray.length();i++){
	            		JSONObject jsonobject = jsonArray.getJSONObject(i);
	            		String strId = Integer.toString(jsonobject.getInt("id"));
	       	            String strTitle = jsonobject.getString("mc");
	       	            // The second list line joins price and phone with a CRLF so they show on
	       	            // two lines.
	       	            String strMessage = "价格:" + jsonobject.getString("dj") + "\r\n电话:" + jsonobject.getString("phone");
	       	                    		    			
	       	            HashMap<String, Object> map = new HashMap<String, Object>();
	       	            map.put("id", strId);
	       	            map.put("title", strTitle);
	       	            map.put("message", strMessage);
	       	            map.put("dj", jsonobject.getString("dj"));
	       	            map.put("phone", jsonobject.getString("phone"));
	       	            map.put("rqzd", "发布日期:" + jsonobject.getString("rqzd"));
	       	            map.put("bz", jsonobject.getString("bz"));
	       	            pageItems.add(map);            	             	            		
	            	}	            	
	            		            	
            		// Page 1 replaces the list through message 3; any other page appends through
            		// message 6.
            		if(nCurrentPage==1)
            		{
            			mHandler.obtainMessage(3, pageItems).sendToTarget();
            		} else {
                    	mHandler.obtainMessage(6, pageItems).sendToTarget();
            		}
            	} catch (Exception e) { 
            		e.printStackTrace();
                    // Any exception, including a missing JSON key, undoes the increment from
                    // onLoadMore so the next pull retries the same page; page 1 stays 1.
                    if(nCurrentPage>1) nCurrentPage--;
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
	 * Cache-first fetch into <external storage>/wuyequan/adtffj/<filename>, returning the file Uri
	 * or null. It opens network connections, so callers run it off the UI thread.
	 */
	public Uri returnBitMap(String url,String filename){ 
		Uri retUri = null; 
        String strDir = Environment
   			 .getExternalStorageDirectory().getPath();
   	    if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
   	    	//创建adtffj目录
   	    	File mars_file = new File(strDir+"/wuyequan/adtffj");  
   	    	if(mars_file.exists() == false)  
   	    	{  
   	    		mars_file.mkdirs(); 
   	    	}
   	    	
    		File file = new File(strDir+"/wuyequan/adtffj/"+filename);
    		// An existing file is reused as is, with no check against the server, so new content
    		// under the same name is not fetched.
    		if(file.exists()){
    			retUri = Uri.fromFile(file);
    		}else{  		 
    	        HttpURLConnection conn = null;
    	        InputStream is = null;
    	        FileOutputStream fos = null;
    	        try {
    	               URL myFileUrl = new URL(url);
    	               conn = (HttpURLConnection) myFileUrl
    	                              .openConnection();
    	               // Only a 5 second connect timeout is set; reads use the connection's
    	               // default.
    	               conn.setConnectTimeout(5000);
    	               conn.setDoInput(true);
    	               conn.connect();
                       
    	               // Data goes to a tmp-prefixed file first, so an interrupted download never
    	               // sits under the final name that the exists check treats as complete.
    	               File filetmp = new File(strDir+"/wuyequan/adtffj/tmp"+filename);
    	               is = conn.getInputStream();
    	               fos = new FileOutputStream(filetmp);
    	               byte[] buffer = new byte[1024];

    	               int len=0;
    	               while ((len=is.read(buffer))!=-1)
    	               {
    	            	 fos.write(buffer,0,len);
    	               }
    	               // The finally block repeats these closes for the error path; closing an
    	               // already closed stream does nothing.
    	               is.close();
    	               fos.close();
                       filetmp.renameTo(file);
                       retUri = Uri.fromFile(file);
    	        } catch (IOException e) {
    	        	e.printStackTrace();
    	        } finally {
    	        	try { if (is != null) is.close(); } catch (IOException e) { }
    	        	try { if (fos != null) fos.close(); } catch (IOException e) { }
    	        	if (conn != null) conn.disconnect();
    	        }
    		}
   	    } else {
			// The caller is a worker thread, so the storage-missing toast is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TyfwActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}  
        return retUri;  
    }
	
	@Override
    public void onRefresh() {

        // Resetting to 1 makes the response arrive as message 3, replacing the list.
        nCurrentPage = 1;
        ListZl();
    }

    @Override
    public void onLoadMore() {
    	// Stops the indicator without a request once the last page is reached, for example page 3
    	// of 3, and also before any response while nTotalPage is 0.
    	if(nCurrentPage>=nTotalPage){
    		listViewZl.stopLoadMore();
    		return;
    	}
    	nCurrentPage++;
    	ListZl();
    }
    
    /**
     * Pays gold for an ad click at most as often as strAdPayGoldRb allows, tracking the last
     * payment date per ad under key strAd_Dgbh in the "wuyequan" preferences.
     */
    public void payGold() {
        final SharedPreferences share = getSharedPreferences("wuyequan", Context.MODE_PRIVATE);
        final String strPay = share.getString(strAd_Dgbh, ""); 
        
        String strDate = new JspCalendar().getDate();
        boolean bNeedPay = false;
        // Rule "2" pays once ever; rule "3" pays when the stored date differs from today's
        // getDate() string; any other value pays on every click.
        if (strAdPayGoldRb.equals("2")) {
        	if (strPay.equals("")) bNeedPay = true;
        } else if(!strAdPayGoldRb.equals("3") || !strPay.equals(strDate)) {
        	bNeedPay = true;        	
        }
        
        if (bNeedPay) {
            // The date is stored before the request so a quick second click already sees it; the
            // catch block restores the old value.
            SharedPreferences.Editor editor = share.edit();
            editor.putString(strAd_Dgbh, strDate);
            editor.commit();
        	
			new Thread(){
				@Override
	            public void run() {
	            	try {
	            		String strDgbh = strAd_Dgbh;
	            		String strUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;  	            	
	            		HttpGet httpGet = new HttpGet(strUrl);
	            		HttpClient httpClient = new DefaultHttpClient(); 
	            		HttpResponse httpResponse = httpClient.execute(httpGet); 
	            		String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	            		httpClient.getConnectionManager().shutdown();
	            		// The body must be a plain integer; anything else throws and rolls the
	            		// stored date back.
	            		nPayGold = Integer.parseInt(resultString);
	            		// Zero or a negative amount is kept silently, with no toast.
	            		if(nPayGold>0)
		            		mHandler.sendEmptyMessage(8);
    	            	
	            	} catch (Exception e) { 
	            		e.printStackTrace();  
	            		// Restores the previous value, empty if never paid, so a later click can
	            		// try again.
	            		share.edit().putString(strAd_Dgbh, strPay).commit();
	            	} 	
				}
			}.start();
        }        
    }
    
}
