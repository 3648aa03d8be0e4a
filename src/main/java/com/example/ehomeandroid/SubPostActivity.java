/*
 * Shows a paged, pull-to-refresh list of entries that a server returns as JSON for the post id
 * passed in the starting intent. onCreate reads the server address and login values from the
 * application object and the post fields from the intent, binds the adapter to listItem, and
 * starts the first fetch. ListZl runs the HTTP request on a worker thread, parses one page into a
 * new list and hands it to mHandler. onRefresh and onLoadMore move the shared page counter
 * nCurrentPage, which the worker thread also overwrites from each response. Tapping a row opens a
 * detail screen, the right header button opens a compose screen, and returnBitMap caches a remote
 * file on external storage.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

@SuppressLint("NewApi")
public class SubPostActivity extends Activity implements XListView.IXListViewListener{
    /**
     * Created in onCreate on the main thread, so every message the worker thread posts to it runs
     * there.
     */
    private Handler mHandler;
	
	XListView listViewZl;
    /**
     * Each map holds id, title, zy, message, author, rqzd, fj, plotbh, sqjgbh and logo; only zy,
     * author and logo are bound to row views.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	SimpleAdapter listItemAdapter;
	
	MyApplication myApp;	
	String strServerIp,strBh,strPlotBh,strNetmc;
	String strPid,strPtitle,strPzy,strPmessage,strPfj,strPauthor;
	TextView 	textTitle;

	Dialog waitDialog=null;
	
	/**
	 * nCurrentPage is the page to request next and, after a response, the page the server reports
	 * it returned. nTotalPage stays 0 until the first response, so a load-more before then stops
	 * at once.
	 */
	int  nTotalPage,nCurrentPage;
	int nScreenWidth,nScreenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subpost);
		
		// permitAll lifts StrictMode's checks, so disk or network calls made on the main thread,
		// such as in returnBitMap, are not flagged.
		if (android.os.Build.VERSION.SDK_INT >= 14) {  
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() 
            .permitAll().build(); 
            StrictMode.setThreadPolicy(policy); 
        } 	

		myApp = (MyApplication)getApplication();
		
		// The starting intent must carry extras; without them getExtras returns null and the reads
		// below throw.
		Bundle bundle=this.getIntent().getExtras();
		
		strServerIp = myApp.getServerIp();	
		strBh = myApp.getLoginBh();
		strPlotBh  = myApp.getPlotBh();
		strNetmc = myApp.getLoginMc();
		strPid =  bundle.getString("Pid");
		strPtitle = bundle.getString("Ptitle");
		strPzy = bundle.getString("Pzy");
		strPmessage = bundle.getString("Pmessage");
		strPfj = bundle.getString("Pfj");
		strPauthor = bundle.getString("Pauthor");
		
		nCurrentPage=1;

		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("业主论坛");
		
		// The logo value is a drawable resource id, which SimpleAdapter sets on the ImageView.
		listItemAdapter = new SimpleAdapter(this,listItem,
				R.layout.itemsubpost,
				new String[] {"zy", "author","logo"}, 
				new int[] {R.id.textViewItemTitle,R.id.textViewItemAuthor,R.id.imageLogo}         						
		);	
		
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);   		
		nScreenWidth = dm.widthPixels; 
		nScreenHeight = dm.heightPixels; 
		
         // The worker thread in ListZl fills its own page list, passed in msg.obj; listItem and the adapter are
         // touched only here, on the main thread. Message 1 replaces the list (first page), 3
         // appends a later page, and 2 reports a failed request.
         mHandler = new Handler(){   
            @Override   
            public void handleMessage(Message msg) {   
                switch (msg.what) {   
                case 1:
                  if (waitDialog !=null) waitDialog.cancel();
                  
                  listItem.clear();
                  listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
          		  
          		  listItemAdapter.notifyDataSetChanged();
          		  listViewZl.stopRefresh();
          		  listViewZl.setRefreshTime(new JspCalendar().getDateTime());
                  break;   
                 case 2: 
                	if (waitDialog !=null) waitDialog.cancel();
                    Toast.makeText(SubPostActivity.this,
                    		"获取数据失败，请重试!", Toast.LENGTH_LONG).show(); 
                    listViewZl.stopRefresh();  
                    listViewZl.stopLoadMore(); 
                    break; 
                case 3:
              	  if (waitDialog !=null) waitDialog.cancel();
                    
              	   listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
            		  listItemAdapter.notifyDataSetChanged();
		              listViewZl.stopLoadMore();
              	   break;   
                }   
                super.handleMessage(msg);   
            }   
        };		
		
        ImageButton buttonNew = (ImageButton)findViewById(R.id.imageButtonRight); 
        buttonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ServerIp",strServerIp);
				bundle.putString("Login_PlotBh",strPlotBh);
		        bundle.putString("Login_Bh",strBh);
		        bundle.putString("Login_Netmc",strNetmc);
		        bundle.putString("Pid",strPid);			
				intent.putExtras(bundle);
				intent.setClass(SubPostActivity.this,SetPostActivity.class);
				startActivity(intent);
			}
		});
        
        ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft); 
        buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});

		
        // The list view is set up before ListZl is started at the end of onCreate, so the
        // handler's calls to stopRefresh and stopLoadMore never find it null.
        listViewZl=(XListView)findViewById(R.id.listViewZl);       
        listViewZl.setPullLoadEnable(true);
        listViewZl.setPullRefreshEnable(true);      
        listViewZl.setXListViewListener(this);
        
        listViewZl.setAdapter(listItemAdapter);
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
                String strTitle,strMessage,strFj;  
                // position includes the list header
                int index = arg2 - 1;
            	// An index equal to the size, one row past the data, is only logged.
            	if (index>=listItem.size()) {
            		System.out.println("found index>size error");
            	}else {
                    strTitle = (String) listItem.get(index).get("title").toString(); 
                    strMessage = (String) listItem.get(index).get("message").toString();
                    strFj = (String) listItem.get(index).get("fj").toString().trim();
                	
                    Intent intent = new Intent();
        			Bundle bundle = new Bundle(); 
        			bundle.putString("Title",strTitle);
        			bundle.putString("Message",strMessage);
       	             
        			String strTmpPlotbh=listItem.get(index).get("plotbh").toString();
        			String strTmpSqjgbh=listItem.get(index).get("sqjgbh").toString();
        			String strImageFj="";
        			// An empty fj gives an empty Fj_url. With server S, fj a.jpg and an empty
        			// plotbh with sqjgbh 7, the URL is S/postfj/sq7/a.jpg; with plotbh P1 it is
        			// S/postfj/P1/a.jpg.
        			if (!strFj.equals("")){
        				if (strTmpPlotbh.equals("")) {
        					strImageFj = strServerIp+"/"+"postfj"+"/sq"+strTmpSqjgbh+"/"+strFj; 
        				}else {
            			    strImageFj = strServerIp+"/"+"postfj"+"/"+strTmpPlotbh+"/"+strFj; 
        				}
        			}
        			bundle.putString("Fj_url",strImageFj);                	             
        			
        			bundle.putString("Fj_name",strFj);
        			bundle.putString("Fj_dir","postfj");	
        			bundle.putString("Pid",strPid);	
        			bundle.putString("Ptitle",strPtitle);	
        			bundle.putString("Rqzd",listItem.get(index).get("rqzd").toString().trim());	
        				
        			intent.putExtras(bundle);
        			intent.setClass(SubPostActivity.this,BrowPostActivity.class);
        			startActivity(intent);  
            	}
            	
            }
        }); 	
            
		// nCurrentPage is 1 here, so the first response is posted as message 1 and fills the list.
		ListZl();
	}
	
	/**
	 * Fetches the page in nCurrentPage on a new thread and posts message 1 or 3 with the parsed
	 * rows, or message 2 if any step throws. Calls are not serialized, so a refresh and a
	 * load-more can be in flight at the same time.
	 */
	public void ListZl() { 
        new Thread() { 
            public void run() {
                // The requested page is kept so a failed request can roll the counter back below.
                int nRequestPage = nCurrentPage;
                try{  
                	String baseUrl = strServerIp+
                			"/postAction!MobileList.action?plotbh="+strPlotBh+"&pid="+strPid+"&pageindex="+ Integer.toString(nCurrentPage); 	
                	
                	HttpGet httpGet = new HttpGet(baseUrl);
                	HttpClient httpClient = new DefaultHttpClient();  
                	String resultString;
                	try {
                	    HttpResponse httpResponse = httpClient.execute(httpGet);    
                	    resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
                	} finally {
                	    // Shutting the connection manager down in finally releases the connection
                	    // even when execute throws.
                	    httpClient.getConnectionManager().shutdown();
                	}
                	
			        JSONObject jsonobjectTest = new JSONObject(resultString);	 
                	// Both counters take the server's values, so the replace-or-append choice
                	// below follows the page actually returned, not the one requested.
                	nTotalPage=jsonobjectTest.getInt("iTotalPage");		
			        nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
			        JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");	
			        
			        // Each request parses into its own page list, which is handed to the handler.
			        ArrayList<HashMap<String, Object>> listPage = new ArrayList<HashMap<String, Object>>();
			        for (int i = 0; i < jsonArray.length(); i++) {	
			            JSONObject jsonobject = jsonArray.getJSONObject(i);
                        String strId = Integer.toString(jsonobject.getInt("id"));
                        String strTitle = jsonobject.getString("title");
                        String strMessage=jsonobject.getString("message");
                        // strip HTML entities and tags from the message
               	        strMessage = strMessage.replaceAll("\\&[a-zA-Z]{1,10};", ""); 
               	        strMessage = strMessage.replaceAll("<[^>]*>", "");
               	        // Then stray angle brackets are dropped; parentheses and slashes stay.
               	        strMessage = strMessage.replaceAll("[<>]", "").trim();               	        
               	        String strZy = jsonobject.getString("zy");
               	        String strFj = jsonobject.getString("fj");
               	        // substring(0, 16) keeps the first 16 characters of rqzd. A shorter value
               	        // throws, and the whole page then fails through the catch as message 2.
               	        String strAuthor = "<"+jsonobject.getString("manzd")+">  "+
               	        		jsonobject.getString("rqzd").substring(0, 16);
               	        
           			    HashMap<String, Object> map = new HashMap<String, Object>();  
         				map.put("id", strId); 
        				map.put("title", strTitle); 
        				map.put("zy", strZy);          			
        				map.put("message", strMessage);
        				map.put("author", strAuthor);    
        				map.put("rqzd", jsonobject.getString("rqzd").substring(0, 16));
        				map.put("fj", strFj);   
        				map.put("plotbh", jsonobject.getString("plotbh").trim()); 
        				map.put("sqjgbh", jsonobject.getString("sqjgbh").trim()); 
        				
        				// pick a random avatar
						int nTmp=(int)Math.round(1+Math.random()*5);
						if (nTmp==1 )  map.put("logo", R.drawable.headphoto1);
						else if (nTmp==2 )  map.put("logo", R.drawable.headphoto2);
						else if(nTmp==3 )  map.put("logo", R.drawable.headphoto3);
						else if(nTmp==4 )  map.put("logo", R.drawable.headphoto4);
						else if(nTmp==5 )  map.put("logo", R.drawable.headphoto5);
						else map.put("logo", R.drawable.headphoto6);
						
                        listPage.add(map); 
			         
			        }
			        
			        // Page 1 replaces the list and any later page is appended, which keeps a
			        // refresh from duplicating rows.
			        if (nCurrentPage==1)             	 
                     mHandler.obtainMessage(1, listPage).sendToTarget();  
                    else
                     mHandler.obtainMessage(3, listPage).sendToTarget();  
                   
                }catch(Exception exh){
                	exh.printStackTrace();
                	// If loading page 3 fails, the counter returns to 2, so the next load-more
                	// asks for page 3 again. A failed page 1 leaves the counter at 1.
                	if (nRequestPage > 1) nCurrentPage = nRequestPage - 1;
                	mHandler.sendEmptyMessage(2);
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
	 * Returns a file Uri for filename in the local cache folder and downloads from url only when
	 * no file of that name exists yet. It returns null when storage is not mounted or the download
	 * or rename fails. The network work runs on the calling thread.
	 */
	public Uri returnBitMap(String url,String filename)
    {
		Uri result = null;		
		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mars_file = new File(strDir+"/"+"wuyequan"+"/"+"adtffj");
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}		
			
			File file = new File(strDir+"/"+"wuyequan"+"/"+"adtffj"+"/"+filename);			
			if (file.exists()){
				result = Uri.fromFile(file); 				
			}else {
				// The download is written to a .tmp file and renamed only when complete, so an
				// interrupted transfer never sits under the final name, where the exists check
				// above would treat it as cached.
				File tmpFile = new File(file.getPath()+".tmp");
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
			    try {
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect step has a 5000 ms limit; reads have no timeout set here.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					fos = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					if (tmpFile.renameTo(file)) result = Uri.fromFile(file); 
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) try { is.close(); } catch (IOException e) {}
					if (fos != null) try { fos.close(); } catch (IOException e) {}
					if (conn != null) conn.disconnect();
					// result is still null after any IOException or a failed rename, so the
					// partial temp file is removed.
					if (result == null) tmpFile.delete();
				}	 				
			}
		} else {
			// Toast needs a Looper thread, so this branch works only when returnBitMap is called
			// on the main thread.
			Toast.makeText(SubPostActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		
		return result;
    }

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the response arrive as message 1, which replaces the list.
		nCurrentPage=1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// At or past the last known page, nothing is fetched and the footer's loading state is
		// cleared. This includes the case where nTotalPage is still 0 because no response has
		// arrived yet.
		if (nCurrentPage>=nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}	
	
	
}
