/*
 * Shows a paged list of web messages for the logged-in user and an optional advertisement image,
 * both taken from bundle extras and the server. Network and disk work runs on short-lived threads,
 * which hand their results to the UI-thread Handler by message code; only the Handler and the
 * row-tap code change the list. ListZl loads the page in nCurrentPage, which onRefresh resets and
 * onLoadMore advances. A row tap stores the row's id and index, which SetViewFlag, SetDeleteFlag
 * and Handler case 4 then read. Tapping the advertisement calls payGold and then opens a link or a
 * large cached image.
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
 * Implements IXListViewListener so the list's pull-to-refresh and pull-to-load gestures call
 * onRefresh and onLoadMore.
 */
public  class WebmsgActivity extends Activity implements XListView.IXListViewListener {
	SimpleAdapter listItemAdapter;
    /**
     * Backing data for the adapter; each map holds id, fsbh, message, author, flagv (Integer 0/1)
     * and flag (a drawable resource id).
     */
    ArrayList<HashMap<String,Object>> listItem =new ArrayList<HashMap<String,Object>>();
    /**
     * Index into listItem of the last tapped row; Handler case 4 removes that row after a delete
     * succeeds.
     */
    int nLineNo;

    TextView textTitle;
	MyApplication myApp;
	Dialog waitDialog;
	String strServerIp,strBh,strPlotBh,strAdPayGoldRb;
    /**
     * nCurrentPage is 1-based and is overwritten by the server's iCurrentPage; nTotalPage comes
     * from the last successful response; nPayGold holds the gold from the last pay request and is
     * shown by case 8.
     */
    int nCurrentPage,nTotalPage,nPayGold;
    /**
     * strFsbh and strId are set by a row tap; the delete and view-flag threads read strId when
     * they run.
     */
    String strFsbh,strId,strSendWebmsg;
    String strAd_Fj,strAd_Url,strAd_Dgbh,strAd_Fjbig,strImageURI;

    XListView listViewZl;
    private Handler mHandler;
	@SuppressLint("NewApi") 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webmsg);
		// On API 14 and later, the thread policy is replaced with one that permits all disk and
		// network access on this thread.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		    .permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		myApp=(MyApplication)this.getApplication();		
		// The extras must carry Mkmc, Ad_Fj, Ad_Url, Ad_Dgbh and Ad_Fjbig, because equals is later
		// called on the advertisement strings.
		final Bundle bundle = getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strAdPayGoldRb=myApp.getAdPayGoldRb();
		strSendWebmsg=myApp.getSendWebMsg();
	    nCurrentPage=1;
	    
	    
	    textTitle=(TextView)findViewById(R.id.textTitle);
	    textTitle.setText(bundle.getString("Mkmc"));

	    // Only fsbh, message, author and flag are bound; flag's Integer resource id is set into
	    // imageViewFlag, while id and flagv stay hidden data.
	    listItemAdapter = new SimpleAdapter(this,listItem,R.layout.itemwebmsg,	                                      
		new String[] {"fsbh","message", "author","flag" },
		new int[] { R.id.textViewItemTitle,R.id.textViewItemMessage, R.id.textViewItemAuthor,R.id.imageViewFlag }
	    );

	    strAd_Fj=bundle.getString("Ad_Fj");
	    strAd_Url=bundle.getString("Ad_Url");
	    strAd_Dgbh=bundle.getString("Ad_Dgbh");
	    strAd_Fjbig=bundle.getString("Ad_Fjbig");
	    nPayGold=0;
		final ImageView imageViewAd=(ImageView)findViewById(R.id.imageViewAd);
		// Created on the UI thread, so handleMessage runs there. Codes: 1 ad image ready, 2 first
		// page, 3 load failed, 4 row deleted, 5 next page, 6 delete failed, 8 gold earned, 9 large
		// image ready.
		mHandler=new Handler(){
			
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					if (msg.obj !=null){
						strImageURI=msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}					
					break;      
				case 2:
					if (waitDialog!=null){
						waitDialog.cancel(); 
					}

					// Case 2 replaces all rows, because page 1 comes from either the first load or
					// a refresh.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog!=null){
						waitDialog.cancel(); 
					}
					Toast.makeText(WebmsgActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				case 4:
					// Removes the row that was tapped before the delete; this relies on nLineNo
					// still pointing at it.
					listItem.remove(nLineNo);
					listItemAdapter.notifyDataSetChanged(); 
					break;      
				case 5:
					if (waitDialog!=null){
						waitDialog.cancel(); 
					}

					// Case 5 appends a later page to the rows already shown.
					listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;      
				case 6:
					Toast.makeText(WebmsgActivity.this, "删除失败，请重试!",Toast.LENGTH_LONG).show();
					break;

				case 8:
					Toast toast = new Toast(getApplicationContext());  
					//实例化一个XML布局文件
					View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);  
					ImageView imageLogo=(ImageView)layout.findViewById(R.id.imageLogo); 
					imageLogo.setImageResource(R.drawable.gold);
					TextView txtMsg=(TextView)layout.findViewById(R.id.textViewItemMessage); 
					txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
					// A duration of 0 is the value of Toast.LENGTH_SHORT.
					toast.setDuration(0);  
					toast.setView(layout);  
					toast.show();
					break;  
				case 9:
					// The local file URI of the large image is passed to BrowPhotoActivity for
					// display.
					strImageURI=msg.obj.toString();
					Intent intent = new Intent();   
					Bundle bundle = new Bundle(); 
					bundle.putString("ServerIp", strServerIp);			        
					bundle.putString("Login_PlotBh", strPlotBh);			        
					bundle.putString("ImageURI", strImageURI);			        
					intent.putExtras(bundle);
					intent.setClass(WebmsgActivity.this, BrowPhotoActivity.class);  
					startActivity(intent);  
					break;	
				}
				super.handleMessage(msg);
			}
		};	
		
	    // The image is fetched only when a file name was given; otherwise the image view is
	    // hidden.
	    if (!strAd_Fj.equals("")){
		    new Thread(){
				public void run(){
	        		Message msg=new Message();
	            	msg.what=1;
	            	// With server S and Ad_Fj "a.jpg", this downloads S/adtffj/a.jpg and caches it
	            	// locally as a.jpg.
	            	String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;    
	            	msg.obj=returnBitMap(strImageFj,strAd_Fj); 
	            	// returnBitMap returns null when storage is not mounted or the download
	            	// throws, and then no message is posted.
	            	if (msg.obj !=null){
	            		mHandler.sendMessage(msg);
		            }		
	        			
				}
		    }.start();	
	    }else{
	    	imageViewAd.setVisibility(View.GONE);
	    }

		imageViewAd.setOnClickListener(new View.OnClickListener() {  
	    	public void onClick(View v) {	    		
	    		// Gold is requested on every tap, before navigating; payGold decides whether a
	    		// request is actually sent.
	    		payGold();

	    		// A non-empty Ad_Url opens in whatever app handles ACTION_VIEW; otherwise the
	    		// large image is shown instead.
	    		if (!strAd_Url.equals("")){
		    		Intent intent = new Intent();  
					intent.setData(Uri.parse(strAd_Url));  
					intent.setAction(Intent.ACTION_VIEW);  
					startActivity(intent); 
	    		}else{
	    	    	if (!strAd_Fjbig.equals("")){
	    	    	    new Thread(){
	    	        		public void run(){
	    		        		Message msg=new Message();
	    		            	msg.what=9;
	    		            	// With Ad_Fj "a.jpg", this requests S/adtffj/biga.jpg and caches
	    		            	// it as biga.jpg, separate from the small image.
	    		            	String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;    
	    		            	msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj); 
	    		            	if (msg.obj !=null){
	    		            		mHandler.sendMessage(msg);
	    			            }		
	    	        			
	    	        		}
	    	    	    }.start();	
	    	    	}
	    		}
	    	}
	    });
		ImageButton buttonNew=(ImageButton)findViewById(R.id.imageButtonRight);
    	buttonNew.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    		Intent intent = new Intent();  
	    		Bundle bundle = new Bundle(); 
				
				bundle.putString("ServerIp", strServerIp);			        
				bundle.putString("Login_PlotBh", strPlotBh);			        
				bundle.putString("Login_Bh", strBh);	
				// An empty Fsbh opens SetWebmsgActivity for a new message, whereas a reply passes
				// the sender's Fsbh.
				bundle.putString("Fsbh", "");          
				bundle.putString("SendWebmsg", strSendWebmsg);			        
	    		intent.putExtras(bundle);
	    		intent.setClass(WebmsgActivity.this, SetWebmsgActivity.class);  
	    		startActivity(intent);      			
    			}
    	});

		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				}
		});
	        
		// This is assigned before ListZl runs, and Handler cases 2, 3 and 5 call methods on
		// listViewZl, so the first load must start after this point.
		listViewZl= (XListView) findViewById(R.id.listViewZl);  
        listViewZl.setPullLoadEnable(true);  
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){       
          public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
          {
            // position 0 is the list header
            int i=arg2-1;
            if (i<0 || i>= listItem.size()){
            	System.out.println("found index>size error");
            }
            else{
            	// The tapped row's values are copied to fields so the dialog buttons and
            	// background requests can use them after this callback returns.
            	strFsbh=listItem.get(i).get("fsbh").toString();
            	String strMessage=listItem.get(i).get("message").toString();
            	strId=listItem.get(i).get("id").toString();
            	String strFlagV=listItem.get(i).get("flagv").toString();
            	nLineNo=i;
                AlertDialog.Builder builder = new AlertDialog.Builder(WebmsgActivity.this);
                builder.setTitle(strFsbh);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(strMessage);  
                builder.setPositiveButton("回  复", new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
		        		Intent intent = new Intent();  
		        		Bundle bundle = new Bundle(); 
						// A reply passes only Fsbh, unlike the new-message button, which also
						// passes ServerIp, login numbers and SendWebmsg.
						bundle.putString("Fsbh", strFsbh);			        
			            intent.putExtras(bundle);
			        	intent.setClass(WebmsgActivity.this, SetWebmsgActivity.class);  
			        	startActivity(intent); 
                	}
                	});            
                builder.setNeutralButton("删  除", new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();         		
	                    // The row is removed only when the request completes and sends message 4;
	                    // a failure shows message 6 and keeps the row.
	                    SetDeleteFlag();
                	}
                	}); 
                builder.setNegativeButton("关  闭", null);
                builder.create().show(); 
                // flagv holds an Integer, so an unread row gives "0". The icon is changed on the
                // tapped view, and both map values are updated so a rebind keeps the read icon and
                // a second tap skips this branch.
                if (strFlagV.equals("0")){
            		((ImageView)arg1.findViewById(R.id.imageViewFlag)).setImageResource(R.drawable.webmsgyd);	                
	                listItem.get(nLineNo).put("flagv",1);
	                listItem.get(nLineNo).put("flag",R.drawable.webmsgyd);
	                SetViewFlag();
                }
            }
            }
         });
        

		// Initial load of page 1; the result arrives as message 2.
		ListZl();          
   }	
	/**
	 * Fetches page nCurrentPage as JSON on a new thread, builds one map per aaData entry, and
	 * posts 2 (replace) or 5 (append), or 3 on any exception.
	 */
	public void ListZl(){
	    
        new Thread(){  
              public void run(){
            	  try{
            		  String strUrl=strServerIp+"/webmsgAction!MobileList.action?plotbh="+strPlotBh+
            				  "&loginbh="+strBh+"&pageindex="+Integer.toString(nCurrentPage);
            		  HttpGet httpGet = new HttpGet(strUrl);
            		  HttpClient httpClient = new DefaultHttpClient();
            		  HttpResponse response = httpClient.execute(httpGet);
            		  String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            		  httpClient.getConnectionManager().shutdown();

            	      JSONObject jsonobjectTest = new JSONObject(result);

                      // The server's page values overwrite the local ones, so the
                      // replace-or-append choice below follows the page the server returned.
                      nTotalPage=jsonobjectTest.getInt("iTotalPage");
                      nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
                      JSONArray ja = jsonobjectTest.getJSONArray("aaData");
                      
                      ArrayList<HashMap<String,Object>> pageItems =new ArrayList<HashMap<String,Object>>();
                      for(int i=0;i<ja.length();i++){
                          JSONObject jsonobject = ja.getJSONObject(i);
                          String strId=jsonobject.getString("id");
                          // The sender number is trimmed because it becomes the dialog title and
                          // the Fsbh passed to a reply.
                          String strFsbh=jsonobject.getString("fsbh").trim();
                          String strMessage=jsonobject.getString("info");
                          int nFlag= jsonobject.getInt("flagv");
                          // The author column shows the send time from the rq field, after a fixed
                          // label.
                          String strAuthor="发送时间:"+jsonobject.getString("rq");
		    		      HashMap<String, Object> map = new HashMap<String, Object>(); 
				    	  map.put("id",strId);
		        		  map.put("fsbh", strFsbh);
		        		  map.put("message",strMessage);
		        		  map.put("author",strAuthor);	        		
		        		  map.put("flagv",nFlag);
		        		  // flagv 1 gets the read icon webmsgyd; any other value gets webmsgwd.
		        		  if (nFlag==1){
		        			  map.put("flag",R.drawable.webmsgyd);
		        		  }
		        		  else{
		        			    map.put("flag",R.drawable.webmsgwd);
		        		  }
		        		  pageItems.add(map); 
                      }
	            	  if (nCurrentPage==1){
		            	  mHandler.obtainMessage(2, pageItems).sendToTarget();
	            	  }else{
		            	  mHandler.obtainMessage(5, pageItems).sendToTarget();
	            	  }
            	  }catch(Exception e){
            		  e.printStackTrace();
            		  // This undoes onLoadMore's increment, so the next pull retries the same
            		  // page; for example, a failed load of page 3 returns nCurrentPage to 2.
            		  if (nCurrentPage>1) nCurrentPage--;
            		  mHandler.sendEmptyMessage(3);
            	  }
              }
        }.start();          
      }
	
	/**
	 * Marks the message in strId as viewed on the server; the response is ignored, and errors are
	 * only printed.
	 */
	public void SetViewFlag(){
        new Thread(){  
            public void run(){
                      try{
                          String strUrl=strServerIp+"/webmsgAction!MobileSetViewFlag.action?id="+strId;            		  
                          HttpGet httpGet = new HttpGet(strUrl);
                          HttpClient httpClient = new DefaultHttpClient();
	            		  httpClient.execute(httpGet);
	            		  httpClient.getConnectionManager().shutdown();
                      }catch(Exception e){
                          e.printStackTrace();
                      }
                  }
        }.start();     
	}
	
	/**
	 * Asks the server to delete the message in strId; any request that completes without an
	 * exception counts as success and sends message 4.
	 */
	public void SetDeleteFlag(){
	
	new Thread(){  
	    public void run(){
	              try{
	                  String strUrl=strServerIp+"/webmsgAction!MobileSetDeleteFlag.action?id="+strId;            		  
	                  HttpGet httpGet = new HttpGet(strUrl);
	                  HttpClient httpClient = new DefaultHttpClient();
	    		  httpClient.execute(httpGet);
	    		  httpClient.getConnectionManager().shutdown();
	    		  //更新删除后的UI显示
	    		  mHandler.sendEmptyMessage(4);
	              }catch(Exception e){
	                  e.printStackTrace();
	                  mHandler.sendEmptyMessage(6);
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
     * Called on worker threads. Returns a file URI under wuyequan/adtffj on external storage,
     * either a cached file or a fresh download, or null.
     */
    public Uri returnBitMap(String url,String filename) {  
        Uri uri =null;
        String strDir=Environment.getExternalStorageDirectory().getPath();
        // When storage is not mounted, the toast is posted with runOnUiThread, because this method
        // runs off the UI thread.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
            File mars_file=new File(strDir+"/wuyequan/adtffj"); 
            if (!mars_file.exists()){
            	mars_file.mkdirs();            	
            } 
            
    	    File file=new File(strDir+"/wuyequan/adtffj/"+filename);
    	    // An existing file is returned without any network access, so each name is downloaded
    	    // only once.
    	    if(file.exists()){
    			//判断是否已经下载图片，如已存在返回现有图片的路径
    	    	uri=Uri.fromFile(file);   			
    		}else{
    	    	HttpURLConnection conn = null;
    	    	InputStream is = null;
    	    	FileOutputStream fos = null;
    	    	try{
    			URL myFileUrl = new URL(url);  
    			conn = (HttpURLConnection) myFileUrl   
    			.openConnection();  
    			// Connection setup is limited to 5000 ms.
    			conn.setConnectTimeout(5000);  
    			conn.setDoInput(true);  
    			conn.connect();  
    			//采用先存为临时文件，改好后再写到正式文件，以避免显示未写完的图片
    			File filetmp=new File(strDir+"/wuyequan/adtffj/tmp"+filename); 
    			is = conn.getInputStream();   
    			fos = new FileOutputStream(filetmp);   
        		byte[] buffer = new byte[1024];
        		int len;  
        		while((len = is.read(buffer)) != -1) {
        			fos.write(buffer, 0, len);  
        		}  
        		is.close();  
        		fos.close(); 
        		filetmp.renameTo(file);
        		// On an IOException this line is skipped, so uri stays null and the caller posts
        		// no message.
        		uri=Uri.fromFile(file);

    			} catch (IOException e) {  
    	            e.printStackTrace();  
    	        } finally {
    	            try { if (is != null) is.close(); } catch (IOException e) { }
    	            try { if (fos != null) fos.close(); } catch (IOException e) { }
    	            if (conn != null) conn.disconnect();
    	        }
    		}
        }else{         
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebmsgActivity.this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
                }
            });
        } 
        return uri;  
    }
	@Override
	public void onRefresh() {
        // Resets to page 1 so the result arrives as message 2 and replaces the list.
        nCurrentPage=1;
        ListZl();
	}

	@Override
	public void onLoadMore() {
        // With nCurrentPage 3 and nTotalPage 3, loading stops without a request; otherwise the
        // next page is requested and appended via message 5.
        if (nCurrentPage>=nTotalPage){
            listViewZl.stopLoadMore();
            return;
        }
        nCurrentPage++;
        ListZl();
	}	
	
	/**
	 * Decides whether an ad tap earns gold, using strAdPayGoldRb and the last pay date stored
	 * under the ad's Dgbh key in the "wuyequan" preferences.
	 */
	public void payGold(){
		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay=share.getString(strAd_Dgbh, "");
		JspCalendar jc = new JspCalendar(); 
		String strDate=jc.getDate();
			
		boolean bPay=false;
		// Mode "2" pays only while no date is stored for this ad. Mode "3" pays when the stored
		// date differs from today's getDate string; stored "D" and today "D" means no pay. Any
		// other mode always pays.
		if (strAdPayGoldRb.equals("2")){
			if (strPay.equals(""))bPay=true;
		}else{
			if (!strAdPayGoldRb.equals("3") || !strPay.equals(strDate))bPay=true;
		}
		if (bPay){
			// Today's date is stored before the request, so taps while the request is pending are
			// judged against it.
			SharedPreferences.Editor editor = share.edit();
			editor.putString(strAd_Dgbh, strDate);		        
			editor.commit();		
			new Thread(){  
	            public void run(){
	                      try{
	                      	  String strDgbh=strAd_Dgbh;
	                          String strUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+
	                        		  "&plotbh="+strPlotBh+
	                        		  "&loginbh="+strBh;            		  
	                          HttpGet httpGet = new HttpGet(strUrl);
	                          HttpClient httpClient = new DefaultHttpClient();
	                          HttpResponse httpResponse=httpClient.execute(httpGet); 
	                          String strResult =EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	                          httpClient.getConnectionManager().shutdown();
	                          // The response body must be a plain integer; a positive value shows
	                          // the gold toast, and a non-numeric body throws and reaches the
	                          // catch.
	                          nPayGold =Integer.parseInt(strResult);
	                          if (nPayGold>0){
	                          	  mHandler.sendEmptyMessage(8);
	                          }
	                      }catch(Exception e){
	                          e.printStackTrace();
	                          // Restores the previous stored value after a failure, so a later tap
	                          // can try the payment again.
	                          share.edit().putString(strAd_Dgbh, strPay).commit();
	                      }
	                  }
			}.start();     		
		}
	}
}
