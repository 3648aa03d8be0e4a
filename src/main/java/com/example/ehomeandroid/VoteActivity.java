/*
 * Shows a paged list of vote items fetched as JSON from the server. It can also show an
 * advertisement image, cached on external storage, and opens a detail screen when a row is tapped.
 * Worker threads do the network and file work and post results to mHandler by message code, and
 * the handler changes listItem, the adapter and the views on the main thread. nCurrentPage and
 * nTotalPage are shared between the refresh and load-more callbacks and the fetch thread, which
 * overwrites them from each response. Tapping the ad runs payGold, which records the click in
 * SharedPreferences and asks the server for a gold reward, then opens the ad link or downloads a
 * large image.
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

/**
 * Registers itself as the list's listener, so onRefresh and onLoadMore drive the paging done by
 * ListZl.
 */
public class VoteActivity extends Activity implements XListView.IXListViewListener{
	
	/**
	 * Binds the "title", "message" and "author" values of each map in listItem to the three text
	 * views of the itemvote row layout.
	 */
	SimpleAdapter listItemAdapter; 
	MyApplication myApp;
	TextView textTitle;
	
	
	String strSqjgBh;
	String strPlotBh;
	String strServerIp;
	
	/**
	 * 1-based page to request. ListZl replaces it with the page number the server reports, and it
	 * is stepped back when a load fails.
	 */
	int nCurrentPage;
	/**
	 * Page count from the last successful response. It stays 0 until the first page arrives, so
	 * onLoadMore does nothing before then because 1 >= 0.
	 */
	int nTotalPage;
	int nScreenWidth;
	int nScreenHeight;
	/**
	 * Written by a payGold worker thread and read by handler case 8 when it builds the reward
	 * toast.
	 */
	int nPayGold;
	
	String strImageURI;
	String strMkmc;
	String strBh;
	String strAd_Fj;
	String strAd_Fjbig;
	String strAd_Url;
	String strAd_Dgbh;
	String strAdPayGoldRb;
	
	XListView listViewZl;
	Dialog waitDialog;
	
	/**
	 * Receives results from the worker threads by message code: 1 ad image ready, 3 first page, 4
	 * load failure, 6 further page, 8 gold reward, 9 large image ready.
	 */
	@SuppressWarnings("deprecation")
	private Handler mHandler;

	
	/**
	 * Backing list of the adapter. Only the handler changes it, so every change happens on the
	 * main thread.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		// On API 14 and above, replaces the thread policy with one that permits all disk and
		// network operations on this thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
            StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();  
            StrictMode.setThreadPolicy(policy);  
        }  
		
		myApp = (MyApplication) getApplication();
		Bundle myBundle = this.getIntent().getExtras();
		
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strSqjgBh = myApp.getSqjgBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		// The extras must be present, and Ad_Fj, Ad_Url, Ad_Dgbh and Ad_Fjbig must be non-null,
		// because equals is later called on them.
		strMkmc = myBundle.getString("Mkmc");
		nCurrentPage = 1;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;	
        
        strAd_Fj = myBundle.getString("Ad_Fj");
        strAd_Url = myBundle.getString("Ad_Url");
        strAd_Dgbh = myBundle.getString("Ad_Dgbh");
        strAd_Fjbig = myBundle.getString("Ad_Fjbig");
        nPayGold = 0;

        
        textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(myBundle.getString("Mkmc"));
		listItemAdapter = new SimpleAdapter(VoteActivity.this,listItem,R.layout.itemvote,
			      new String[] {"title", "message", "author"},
			      new int[] { R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor}
			   );
		
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
        
        
        
        mHandler = new Handler(){public void handleMessage(Message msg) {switch (msg.what) {
        	case 1:
        	{
        		
        		// Keeps the cached file URI of the small ad image.
        		strImageURI = msg.obj.toString();
            	imageViewAd.setImageURI(Uri.parse(msg.obj.toString())); 
        		break;
        	}
			case 3:
			{
				// A first page replaces the whole list, which is how a pull-to-refresh drops rows
				// loaded earlier.
				if (waitDialog != null) waitDialog.cancel();
				listItem.clear();
				listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				listItemAdapter.notifyDataSetChanged();
				listViewZl.stopRefresh();
				listViewZl.setRefreshTime(new JspCalendar().getDateTime());
				break;
			}
			case 4:
			{
				// Ends both the refresh and the load-more indicators, because a failure can come
				// from either request.
				if (waitDialog != null) waitDialog.cancel();
				Toast.makeText(VoteActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
				listViewZl.stopRefresh();
				listViewZl.stopLoadMore();
				break;
			}
			case 6:
			{
				// A later page is appended after the rows already shown.
				if (waitDialog != null) waitDialog.cancel();
				listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				listItemAdapter.notifyDataSetChanged();
				listViewZl.stopLoadMore();
				break;
			}
			case 8:
			{
				// Builds a toast from the ehometoast layout to show the amount that payGold stored
				// in nPayGold.
				Toast toast = new Toast(getApplicationContext());  
		        LayoutInflater inflater = getLayoutInflater();  
		        View layout= inflater.inflate(R.layout.ehometoast, null);  
		      
		        ImageView imageLogo = (ImageView)layout.findViewById(R.id.imageLogo);
	            imageLogo.setImageResource(R.drawable.gold);
	            TextView txtMsg = (TextView)layout.findViewById(R.id.textViewItemMessage);
	            txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
		        
	            
		        toast.setDuration(Toast.LENGTH_SHORT);  
		        toast.setView(layout); 
		        toast.show();  
				break;
			}
			case 9:
			{
				// The large ad image has been cached, so its file URI is passed with the server
				// address and plot number to BrowPhotoActivity.
				strImageURI = msg.obj.toString();
				Intent inttmp = new Intent();
				Bundle bundle1 = new Bundle();
				bundle1.putString("ServerIp", strServerIp);
				bundle1.putString("Login_PlotBh", strPlotBh);
				bundle1.putString("ImageURI", strImageURI);

               inttmp.putExtras(bundle1);
               inttmp.setClass(VoteActivity.this, BrowPhotoActivity.class);
               startActivity(inttmp);
				break;
			}
						 
			}super.handleMessage(msg);}};
			
			// The small ad image is fetched off the main thread. With no attachment name, the
			// image view is removed from the layout instead.
			if (!strAd_Fj.equals("")){
             new Thread(){public void run() {
     		    Message msg = new Message();
                msg.what = 1; 
                String strImageFj = strServerIp+"/adtffj/"+strAd_Fj;
                msg.obj = returnBitMap(strImageFj,strAd_Fj);
                
                 // returnBitMap returns null when storage is missing or the download fails, and
                 // then no message is sent.
                 if(msg.obj!=null) mHandler.sendMessage(msg);
             }}.start();				
			}else{
				imageViewAd.setVisibility(View.GONE);
			}
				
        
        imageViewAd.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {

            // The reward request runs on every tap, before the code decides where the tap leads.
            payGold();
            
			// A link URL takes precedence. The large image is used only when there is no URL and
			// Ad_Fjbig is non-empty.
			if (!strAd_Url.equals("")){
				Intent i = new Intent();
	            i.setData(Uri.parse(strAd_Url));
	            i.setAction("android.intent.action.VIEW");
	            startActivity(i);
			}else if(!strAd_Fjbig.equals("")){
				
				new Thread(){public void run() {
	     		    Message msg = new Message();
	                msg.what = 9; 
	                String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj;
	                msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);
	                
	                 if(msg.obj!=null) mHandler.sendMessage(msg);
	             }}.start();		
			}

			}
		});
        
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft) ;
        buttonClose.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				finish();
			}
		});
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
        listViewZl.setXListViewListener(this);
        listViewZl.setAdapter(listItemAdapter); 
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	
        @Override
		public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
			
			// the list header occupies position 0
			int nIndex = arg2-1;
			// Tap positions past the last data row give an index at or beyond the list size and
			// are ignored.
			if (nIndex>=listItem.size()){
				System.out.println("found index>size error");
				return;
			}

			// Reads the values that ListZl stored for the row. xzsl is stored as an Integer, so
			// toString turns it into text.
			String strTp_id = listItem.get(nIndex).get("id").toString().trim();
			String strTp_bh = listItem.get(nIndex).get("bh").toString().trim();
			String strTitle= listItem.get(nIndex).get("title").toString();
			String strMessage= listItem.get(nIndex).get("messageall").toString();
			String strFj= listItem.get(nIndex).get("fj").toString().trim();
			String strXzxm= listItem.get(nIndex).get("xzxm").toString().trim();
			String strXzsl= listItem.get(nIndex).get("xzsl").toString().trim();
			String strRqend= listItem.get(nIndex).get("rqend").toString().trim();
			String strFbdw= listItem.get(nIndex).get("fbdw").toString().trim();
			String strTmpPlotBh= listItem.get(nIndex).get("plotbh").toString().trim();
			String strBh= listItem.get(nIndex).get("sqjgbh").toString().trim();
			
             Intent inttmp = new Intent();
			 Bundle bundle1 = new Bundle();
			 bundle1.putString("Mkmc", strMkmc);
             bundle1.putString("Tp_bh", strTp_bh);
             bundle1.putString("Tp_id", strTp_id);
             bundle1.putString("Title", strTitle);
             bundle1.putString("Rqend", strRqend);
             bundle1.putString("Fbdw", strFbdw);
             bundle1.putString("Xzxm", strXzxm);
             bundle1.putString("Xzsl", strXzsl);
             // The image flag defaults to "否" with an empty URL, and only an attachment with an
             // image extension switches it to "是".
             String strImageFj = "否";
             String strFj_url = "";
             if (!strFj.equals("")){
     			// The extension is the last four characters, lower-cased. For example, "photo.PNG"
     			// gives ".png", which is treated as an image.
     			String strTmp = strFj.substring(strFj.length()-4);
    			strTmp = strTmp.toLowerCase();			
    			// A row with no plot number takes its file from the community folder "sq" plus
    			// strSqjgBh. For example, "12" and "x.doc" give server/votefj/sq12/x.doc.
    			// Otherwise the folder is the logged-in plot number, not the row's.
    			if (strTmpPlotBh.equals("")){
    				strFj_url =  strServerIp +"/votefj/sq"+strSqjgBh+"/"+strFj;
    			}else{
    				strFj_url =  strServerIp+"/votefj/"+strPlotBh+"/"+strFj;
    			}
                 
    			if (strTmp.equals(".jpg")||strTmp.equals(".bmp")||strTmp.equals(".png")){
    				strImageFj = "是";
    			}
             }

             bundle1.putString("Message", strMessage);
             bundle1.putString("Fj_image", strImageFj);
             bundle1.putString("Fj_url", strFj_url);
             bundle1.putString("Fj_name", strFj);
             bundle1.putString("Fj_dir", "votefj");

            inttmp.putExtras(bundle1);
            inttmp.setClass(VoteActivity.this, BrowVoteActivity.class);
            startActivity(inttmp);
 			
		
			    }
		        });
        
        ListZl();	

	}

	/**
	 * Fetches page nCurrentPage on a new thread and posts the rows to mHandler. It is called from
	 * onCreate, onRefresh and onLoadMore.
	 */
	public void ListZl() {
	   new Thread(){public void run() {
		   try{
			   	
		        String url = strServerIp+"/voteAction!MobileList.action?sqjgbh="+strSqjgBh+"&plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);
		        HttpGet httpGet = new HttpGet(url);
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpResponse httpResponse;
		        httpResponse = httpClient.execute(httpGet);
		        String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		        httpClient.getConnectionManager().shutdown();
		        
		        // The response must hold iTotalPage, iCurrentPage and an aaData array. A missing
		        // key throws and ends in the failure branch below.
		        JSONObject jsonobjectTest = new JSONObject(resultString);
		        nTotalPage = jsonobjectTest.getInt("iTotalPage");
		        nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
		        JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
	
	    	 	ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();		
	    	 	
			    for(int i=0;i<jsonArray.length();i++){
		
			    JSONObject jsonobject=jsonArray.getJSONObject(i);  
			    String strId = Integer.toString(jsonobject.getInt("id"));
			    String strTitle = jsonobject.getString("title");
			    String strInfo = jsonobject.getString("info");
				// Text longer than 60 characters is cut to its first 60 plus "...". A
				// 100-character info becomes 63 characters in the list summary, while "messageall"
				// keeps the full trimmed text for the detail screen.
				if (strInfo.length()>60){
				   strInfo = strInfo.substring(0,60)+"...";
			    }
				String strMessage = "内容摘要:"+strInfo+"\r\n结束日期:"+jsonobject.getString("rqend");
			    String strFj = jsonobject.getString("fj");	
			    // The author line is the publishing unit in angle brackets, two spaces, then the
			    // rqzd value.
			    String strAuthor = "<"+jsonobject.getString("fbdw")+">  "+jsonobject.getString("rqzd");
          	    String strRq_end = jsonobject.getString("rqend").trim();

          	    
                HashMap<String, Object> map = new HashMap<String, Object>();

                map.put("id", strId);
                map.put("bh", jsonobject.getString("bh"));
			    map.put("title", strTitle);
                map.put("message", strMessage);
                map.put("messageall", jsonobject.getString("info").trim());
                map.put("author", strAuthor);
                map.put("fj",strFj);
			    map.put("xzxm", jsonobject.getString("xzxm"));
			    map.put("xzsl", jsonobject.getInt("xzsl"));
			    map.put("fbdw", jsonobject.getString("fbdw"));
			    map.put("plotbh", jsonobject.getString("plotbh").trim());
			    map.put("sqjgbh", jsonobject.getString("sqjgbh").trim());
			    map.put("rqend", strRq_end);			
			    pageItems.add(map);
			    
		        }
			    // The choice between replacing and appending uses the page number the server
			    // returned, not the one requested.
			    if (nCurrentPage==1){
			    	mHandler.obtainMessage(3, pageItems).sendToTarget();
			    }else{
			    	mHandler.obtainMessage(6, pageItems).sendToTarget();
			    }
		   }catch (Exception e) {
			   e.printStackTrace();
			   // Any error, whether network, JSON or a missing field, steps the page back. For
			   // example, a failed load of page 3 leaves nCurrentPage at 2, so the next load-more
			   // asks for page 3 again.
			   if (nCurrentPage>1) nCurrentPage--;
			   mHandler.sendEmptyMessage(4);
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
	 * Returns a file URI for the named image in wuyequan/adtffj on external storage, downloading
	 * it first if it is not already there. It runs on worker threads and returns null on failure.
	 */
	public Uri  returnBitMap(String url,String filename) { 
		
		String strDir = Environment.getExternalStorageDirectory().getPath();
        Uri image = null; 
     if  (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 

    	 File mars_file = new File(strDir+"/wuyequan/adtffj");     //保存广告图片的目录,没有则自动创建  
         if (!mars_file.exists()){  
        	 mars_file.mkdirs();  
         }  
         
    	File file = new File(strDir+"/wuyequan/adtffj/"+filename); 
    	// A file already cached under this name is reused without checking the server, so a
    	// changed image with the same name is not fetched again.
    	if (file.exists()){

    		image = Uri.fromFile(file);
    		

    	}else{
    		
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try { 
        			URL myFileUrl = new URL(url); 

        			conn = (HttpURLConnection)myFileUrl.openConnection(); 
        			// Only the connect time is limited, to 5000 ms. No read timeout is set.
        			conn.setConnectTimeout(5000); 
        			conn.setDoInput(true); 
        			conn.connect(); 
        			
        			// The download goes to a file with a "tmp" prefix and is renamed only after
        			// the whole body has been written, so the exists check above never sees a
        			// half-written file under the final name.
        			File filetmp = new File(strDir+"/wuyequan/adtffj/"+"tmp"+filename);
        			is = conn.getInputStream(); 
        			fos=new FileOutputStream(filetmp); 
        			byte[] buffer=new byte[1024]; 
        				int len=0; 
        			while((len=is.read(buffer)) != -1) { 
        				fos.write(buffer,0,len); 
        			} 
        			/*关闭输入输出流*/ 
        			is.close(); 
        			fos.close(); 
        			
        			filetmp.renameTo(file);
           		    image = Uri.fromFile(file);

        		
    	} catch (IOException e) { 
        		e.printStackTrace(); 
        	} finally {
        		// Closes the streams and disconnects even when the copy throws partway through.
        		try { if (is != null) is.close(); } catch (IOException e) { }
        		try { if (fos != null) fos.close(); } catch (IOException e) { }
        		if (conn != null) conn.disconnect();
        	}
    	}
     }else{
 		// This method runs on worker threads, so the missing-storage toast is posted to the UI
 		// thread. The result stays null.
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				Toast.makeText(VoteActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
 			}
 		});
 	}
			return image; 
			
		} 

    @Override
    public  void  onRefresh() {
           // Resetting to page 1 makes the response take the replace path, handler case 3.
           nCurrentPage = 1;
           ListZl();
    }
	@Override
	public void onLoadMore() {
		// On the last page, or before any page has loaded, the footer indicator is stopped and no
		// request is made.
		if (nCurrentPage>=nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}
	
	/**
	 * Rewards an ad tap according to strAdPayGoldRb. "2" pays once per ad, "3" pays once per day,
	 * and any other value pays on every tap. The preference under the ad's Ad_Dgbh key holds the
	 * date of the last paid tap. It is written before the request and restored to its old value if
	 * the request fails, so a failed tap does not use up the allowance.
	 */
	public void payGold(){
	        
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
        final String strPay =share.getString(strAd_Dgbh, "");
        String strDate = new JspCalendar().getDate();

        if (strAdPayGoldRb.equals("2")){
        	// pay only once per ad
        	if (strPay.equals("")){
            	SharedPreferences.Editor editor =share.edit();  
                editor.putString(strAd_Dgbh, strDate);  
                editor.commit(); 
                
      		    new Thread(){public void run() {
    		     		      
    			   try{
    				   String strDgbh = strAd_Dgbh;
    				   String url = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
    			       HttpGet httpGet = new HttpGet(url);
    			       HttpClient httpClient = new DefaultHttpClient();
    			       HttpResponse httpResponse;
    			       httpResponse = httpClient.execute(httpGet);
    			       String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    			       httpClient.getConnectionManager().shutdown();
    			       // The server body must be a plain integer. Non-numeric text throws
    			       // NumberFormatException, which takes the restore path, and a toast appears
    			       // only when the amount is above zero.
    			       nPayGold = Integer.parseInt(resultString);
    			       if (nPayGold>0){
    			           mHandler.sendEmptyMessage(8);
    			       }           
    			        
    			   }catch (Exception e) {
    			       e.printStackTrace();
    			       // Puts back the value read before the tap, so the next tap can request the
    			       // reward again.
    			       share.edit().putString(strAd_Dgbh, strPay).commit();

    			   }		   
         }}.start();
        	}
        }else if(strAdPayGoldRb.equals("3")){
        	// pay at most once per day
        	if (strPay.equals(strDate)){
        		
        	}else{
        		SharedPreferences.Editor editor =share.edit();  
                editor.putString(strAd_Dgbh, strDate);  
                editor.commit();
                
                new Thread(){public void run() {
        		     		      
        			   try{
        				   String strDgbh = strAd_Dgbh;
        				   String url = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
        			       HttpGet httpGet = new HttpGet(url);
        			       HttpClient httpClient = new DefaultHttpClient();
        			       HttpResponse httpResponse;
        			       httpResponse = httpClient.execute(httpGet);
        			       String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        			       httpClient.getConnectionManager().shutdown();
        			       nPayGold = Integer.parseInt(resultString);
        			       if (nPayGold>0){
        			           mHandler.sendEmptyMessage(8);
        			       }           
        			        
        			   }catch (Exception e) {
        			       e.printStackTrace();
        			       share.edit().putString(strAd_Dgbh, strPay).commit();

        			   }		   
             }}.start();
        	}
        }else{
        	// pay on every click
        	SharedPreferences.Editor editor =share.edit();  
            editor.putString(strAd_Dgbh, strDate);  
            editor.commit();
            
            new Thread(){public void run() {
    		     		      
    			   try{
    				   String strDgbh = strAd_Dgbh;
    				   String url = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
    			       HttpGet httpGet = new HttpGet(url);
    			       HttpClient httpClient = new DefaultHttpClient();
    			       HttpResponse httpResponse;
    			       httpResponse = httpClient.execute(httpGet);
    			       String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    			       httpClient.getConnectionManager().shutdown();
    			       nPayGold = Integer.parseInt(resultString);
    			       if (nPayGold>0){
    			           mHandler.sendEmptyMessage(8);
    			       }           
    			        
    			   }catch (Exception e) {
    			       e.printStackTrace();
    			       share.edit().putString(strAd_Dgbh, strPay).commit();

    			   }		   
         }}.start();
        }
        

	}



}
