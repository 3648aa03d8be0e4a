/*
 * Shows the vote tally for one vote, whose id comes from the intent extra "Tp_id". onCreate builds
 * the screen and a Handler bound to the main thread, then calls ListZl. ListZl shows a wait dialog
 * and starts a worker thread that fetches a JSON array from the server, fills listItem with one
 * title/message map per entry, and sends message 3 (bind the list) or 4 (show a failure toast).
 * listItem is written by the worker and is only bound to the ListView after message 3 arrives.
 * returnBitMap and isInsideDir download a file into a fixed external-storage folder, reusing a
 * copy that is already there.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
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

public class BrowVoteTjActivity extends Activity {
	private Handler mHandler;
	MyApplication myApp; 
	String strTp_id;	
	ListView listViewZl;	
	Dialog waitDialog;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browvotetj);				
		
		// On API 14 and above, this replaces the thread policy with one that permits every
		// operation, so StrictMode reports no violations on this thread.
		if(android.os.Build.VERSION.SDK_INT>=14){//4.0之后
        	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
		
		myApp=(MyApplication)getApplication();
		
		Bundle bundle = getIntent().getExtras();		
		// If the extra is missing, strTp_id is null and the request URL carries the text "null" as
		// the id.
		strTp_id=bundle.getString("Tp_id");
			
		TextView textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText("投票统计");
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				 // Only codes 3 (success) and 4 (failure) are handled; both first close the wait
				 // dialog created in ListZl.
				 switch(msg.what){
				 case 3:	  
					 if (waitDialog!=null) waitDialog.cancel();
		        	 // The "title" and "message" keys of each map fill the two TextViews of the
		        	 // itemvotetj row layout; each success builds a new adapter over the shared
		        	 // listItem.
		        	 SimpleAdapter listItemAdapter = new SimpleAdapter(BrowVoteTjActivity.this, listItem, R.layout.itemvotetj,								  		
							  		new String[]{"title", "message"}, new int[] {R.id.textViewItemTitle, R.id.textViewItemMessage});	
							  	listViewZl.setAdapter(listItemAdapter);						  	
		        	 break;					 		
				 case 4:
						if (waitDialog!=null) waitDialog.cancel();
						Toast.makeText(BrowVoteTjActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
						break;
				 }
				 super.handleMessage(msg);
			}
		};
						
		//关闭窗口
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); //结束当前的activity的生命周期
			}
		});
		
		// This is assigned before ListZl starts the worker, so the view exists when the handler's
		// case 3 calls setAdapter.
		listViewZl=(ListView)findViewById(R.id.listViewZl);
		
		//投票统计明细
		ListZl();
	
		
	}
		
	//[投票统计]明细数据
	public void ListZl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setMessage("正在获取数据，请稍候....!");			
		// The dialog is kept in a field so the handler can cancel it; a second call replaces the
		// reference.
		waitDialog=builder.create();
		waitDialog.show();
		
		new Thread()  {
			public void run(){
			try{
					// Query values are concatenated without encoding, e.g. id 5 gives
					// "...MobileTj.action?id=5&sqjgbh=...&plotbh=...".
					String strUrl = myApp.getServerIp() +"/votejgAction!MobileTj.action?id="+ strTp_id+"&sqjgbh="+myApp.getSqjgBh()+"&plotbh="+ myApp.getPlotBh();								
										
	    			HttpGet request = new HttpGet(strUrl);				    		
	    			HttpClient httpclient = new DefaultHttpClient();
	    			HttpResponse response = httpclient.execute(request);								
		    		String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
		    		// The body is already read into a string, so the connection manager can be
		    		// shut down before parsing.
		    		httpclient.getConnectionManager().shutdown();
		    		
		    		// The body must be a top-level JSON array; anything else throws and ends in
		    		// message 4.
		    		JSONArray jsonArray = new JSONArray(strResult);											    		    		
		    		
		    		// Cleared first so that a repeated call replaces the rows instead of appending
		    		// to them.
		    		listItem.clear();
		    		for(int i=0;i<jsonArray.length();i++){	    			
		    			JSONObject jsonobject = jsonArray.getJSONObject(i);		    				
		    		
		    			String strTitle=jsonobject.getString("xm");
		    			// getString throws if any of the five keys is missing, which sends message
		    			// 4 even though earlier rows are already in listItem.
		    			String strMessage="票数:"+jsonobject.getString("sl")+"\r\n票数比例(占总户数):"+jsonobject.getString("slbl")+"\r\n面积:"+jsonobject.getString("mz")+"\r\n面积比例(占总面积数):"+jsonobject.getString("mzbl");
		    									    					    	
		    			HashMap<String, Object> map = new HashMap<String, Object>();
		    			map.put("title",strTitle );
		    			map.put("message", strMessage);
		    			listItem.add(map);	
		    		}   
		    		
		    		mHandler.sendEmptyMessage(3);	
		    		
				}catch (Exception e) {
					e.printStackTrace();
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
		
	//下载图片并返回本地Uri
	public Uri returnBitMap(String url,String filename) { 
		Uri uriImage;
		String strDir= Environment.getExternalStorageDirectory().getPath();  
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {//判断是否存在SD卡                      
        
	        File mars_file=new File(strDir+"/wuyequan/adtffj");              //本地文件存放路径
	        File file=new File(strDir+"/wuyequan/adtffj/"+filename);              //本地文件存放路径
	        // A name such as "../x.png" resolves outside adtffj, and the method returns null
	        // before anything is created.
	        if(!isInsideDir(mars_file, file)) {
	        	return null;
	        }
	        if(!mars_file.exists()) {mars_file.mkdirs();}
	        InputStream is = null;
	        FileOutputStream fos = null;
	        HttpURLConnection conn = null;
	        // An existing file is reused without any network request.
	        if(file.exists())
	        {
	            uriImage=Uri.fromFile(file); 
	        }else{
	        	try {		            	
		            URL myFileUrl =new URL(url);		            			            
		            conn =(HttpURLConnection)myFileUrl.openConnection();		            			           			          
		            // Only the connect step has a 5000 ms limit; reads use the connection's
		            // default.
		            conn.setConnectTimeout(5000);		            
		            conn.setDoInput(true);
		            conn.connect();
		            is = conn.getInputStream();
		            fos=new FileOutputStream(file); 
		            byte[] buffer=new byte[1024]; 
		            int len=0; 
		            while((len=is.read(buffer))!=-1) 
		            { 
		            	fos.write(buffer, 0, len); 		                    
		            } 
		            is.close(); 
		            fos.close(); 		
		            uriImage=Uri.fromFile(file); 
	        	} catch (IOException e) {
		            e.printStackTrace(); 
		            uriImage=null;
		            // The partial file is deleted so that a later call does not treat it as an
		            // existing copy.
		            file.delete();
	        	} finally {
	        		// Streams closed in the try are closed again here, which has no effect on a
	        		// stream that is already closed.
	        		try { if (fos != null) fos.close(); } catch (IOException e) {}
	        		try { if (is != null) is.close(); } catch (IOException e) {}
	        		if (conn != null) conn.disconnect();
	        	}
	        }
		}else{
			uriImage=null; 
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
        
        return uriImage;
        
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator stops "/a/adtffj2"
	 * from matching "/a/adtffj". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String d = dir.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(d) || p.startsWith(d + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
