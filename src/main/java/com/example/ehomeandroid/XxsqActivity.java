/*
 * Shows a paged list of posts fetched as JSON from the server, with an optional ad banner above
 * it, and opens a detail screen when a row is tapped. Network work runs on background threads,
 * which post their results to mHandler by message code; the handler updates the list, the banner
 * and the toasts on the UI thread. nCurrentPage is shared by the pull-to-refresh callbacks, ListZl
 * and its failure path. Ad images are cached on external storage by returnBitMap. A banner tap
 * first calls payGold, which records the claim in SharedPreferences before asking the server for
 * coins.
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
 * Implementing IXListViewListener lets the list view call onRefresh and onLoadMore on pull
 * gestures.
 */
public class XxsqActivity extends Activity implements XListView.IXListViewListener{

	/**
	 * Backing data of listItemAdapter; it is changed only inside the handler, so adapter updates
	 * stay on the UI thread.
	 */
	ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();
	SimpleAdapter listItemAdapter;
	/**
	 * nCurrentPage is the page to request next and, after a successful fetch, the page the server
	 * reports; nTotalPage comes from the same response; nPayGold holds the coins returned by the
	 * last payGold request and is read by message 8.
	 */
	int nTotalPage,nCurrentPage,nScreenWidth,nScreenHeight,nPayGold;
	private Handler mHandler;
	String strServerIp,strBh,strNetmc,strPlotBh,strAdPayGoldRb;
	String strAd_Fj,strAd_Url,strAd_Dgbh,strAd_Fjbig,strImageURI;
	XListView listViewZl;
	MyApplication myApp;
    Dialog waitDialog;
	TextView textTitle;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xxsq);
		
		// A permitAll thread policy stops StrictMode from flagging disk or network access on the
		// main thread.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication)getApplication();
		Bundle bundle=this.getIntent().getExtras();
		
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strNetmc=myApp.getLoginMc();
		strPlotBh=myApp.getPlotBh();
		strAdPayGoldRb=myApp.getAdPayGoldRb();
		
		nCurrentPage=1;
		textTitle=(TextView)this.findViewById(R.id.textTitle);
		// The starting intent must carry extras; without them getExtras returns null and this call
		// throws.
		textTitle.setText(bundle.getString("Mkmc"));

        // Each row map supplies "zy", "author" and "logo"; logo is a drawable resource id chosen
        // in ListZl.
        listItemAdapter = new SimpleAdapter(this,listItem,R.layout.itemxxsq,new String[] {"zy","author","logo"},new int[]{R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo});

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        nScreenWidth = dm.widthPixels;// 获取屏幕分辨率宽度
        nScreenHeight= dm.heightPixels;  //获取屏幕分辨率高度
        
        // These ad values are compared with equals below, so the caller must supply them, using an
        // empty string for "none".
        strAd_Fj=bundle.getString("Ad_Fj");
    	strAd_Url=bundle.getString("Ad_Url");
    	strAd_Dgbh=bundle.getString("Ad_Dgbh");
    	strAd_Fjbig=bundle.getString("Ad_Fjbig");
    	nPayGold=0;
        final ImageView imageViewAd=(ImageView)this.findViewById(R.id.imageViewAd);
        mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 1 carries the file Uri of the cached banner image.
				case 1:
					if (msg.obj!=null){
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}
					break;
				// Message 2 is a page-1 result, so it replaces the whole list and ends the refresh
				// animation.
				case 2:
					//刷新
					if (waitDialog!=null) waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String,Object>>)msg.obj);
				    listItemAdapter.notifyDataSetChanged();
				    listViewZl.stopRefresh();
				    listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Message 3 ends both the refresh and the load-more animations, because ListZl
				// sends it for either kind of request.
				case 3:
					//失败
					if (waitDialog!=null) waitDialog.cancel();
					Toast.makeText(XxsqActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
				    listViewZl.stopRefresh();
				    listViewZl.stopLoadMore();
					break;
				// Message 4 appends a later page to the rows already shown.
				case 4:
					//加载更多
					if (waitDialog!=null) waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String,Object>>)msg.obj);
				    listItemAdapter.notifyDataSetChanged();
				    listViewZl.stopLoadMore();
					break;
				// Message 8 shows a custom toast with the coin count that payGold stored in
				// nPayGold.
				case 8:
					Toast toast = new Toast(getApplicationContext());
					View layout = getLayoutInflater().inflate(R.layout.ehometoast,null);
					ImageView imageViewLogo = (ImageView) layout.findViewById(R.id.imageLogo);
					imageViewLogo.setImageResource(R.drawable.gold);
					TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
					txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					break;
				// Message 9 opens BrowPhotoActivity with the Uri of the cached large ad image.
				case 9:
					strImageURI=msg.obj.toString();
	    			
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("ImageURI",strImageURI);
					intent.putExtras(bundle);
					intent.setClass(XxsqActivity.this, BrowPhotoActivity.class);
				    startActivity(intent);
					break;
				}
				super.handleMessage(msg);
			}
		};
		// An empty Ad_Fj means there is no ad, so the banner is collapsed to zero height instead
		// of loaded.
		if (!strAd_Fj.equals("")){
			new Thread(){
	    		public void run(){
					Message msg=new Message();
					msg.what=1;
					// For Ad_Fj "a.jpg" the image is fetched from strServerIp + "/adtffj/a.jpg"
					// and cached under the name "a.jpg".
					String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;
					msg.obj=returnBitMap(strImageFj,strAd_Fj);
					// returnBitMap returns null when the download fails or no SD card is mounted,
					// and then no message is sent.
					if (msg.obj!=null){
						mHandler.sendMessage(msg);
					}
	    		}
	    	}.start();
		}else{
			ViewGroup.LayoutParams para=imageViewAd.getLayoutParams();
			para.height=0;
			imageViewAd.setLayoutParams(para);
		}
        
        imageViewAd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Coins are claimed on every tap, before navigating; payGold decides whether the
				// claim counts.
				payGold();
				
				// A non-empty ad URL takes precedence; the large image is shown only when there is
				// no URL.
				if (!strAd_Url.equals("")){
					Intent intent=new Intent();
					intent.setData(Uri.parse(strAd_Url));  
					intent.setAction(Intent.ACTION_VIEW);
					XxsqActivity.this.startActivity(intent);
				}else{
					if (!strAd_Fjbig.equals("")){
						new Thread(){
				    		public void run(){
								Message msg=new Message();
								msg.what=9;
								// The "big" prefix keeps the large image's cache file apart from
								// the banner's file of the same base name.
								String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;
								msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);
								if (msg.obj!=null){
									mHandler.sendMessage(msg);
								}
				    		}
				    	}.start();
					}
				}
			}});
        
		ImageButton buttonNew=(ImageButton)this.findViewById(R.id.imageButtonRight); 
		buttonNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				intent.putExtras(bundle);
				intent.setClass(XxsqActivity.this, SetXxsqActivity.class);
				startActivity(intent);
			}});

		ImageButton buttonClose=(ImageButton)this.findViewById(R.id.imageButtonLeft); 
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
        
        listViewZl=(XListView)this.findViewById(R.id.listViewZl);
        listViewZl.setPullLoadEnable(true);
        listViewZl.setPullRefreshEnable(true);
        listViewZl.setXListViewListener(this);
		
	    listViewZl.setAdapter(listItemAdapter);
	    //点击列表事件
	    listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
    			// The position is shifted down by one before indexing listItem, so position 1 maps
    			// to listItem index 0.
    			int i=position-1;
	    		if (i>=listItem.size()){
	    			System.out.println("found index>size error");
	    		} else{		
	    		    String strTitle=listItem.get(i).get("title").toString();
	    		    String strMessage=listItem.get(i).get("message").toString();
	    		    String strFj=listItem.get(i).get("fj").toString().trim();

	    			Intent intent=new Intent();
    	    		Bundle bundle=new Bundle();
    	    		bundle.putString("Title", strTitle);
    	    		bundle.putString("Message", strMessage);
    	    		String strTmpPlotbh=listItem.get(i).get("plotbh").toString();
    	    		String strTmpSqjgbh=listItem.get(i).get("sqjgbh").toString();
    	    		String strImageFj="";
    	    		// The attachment folder depends on plotbh: with plotbh "" and sqjgbh "12",
    	    		// file "a.jpg" resolves to /xxsqfj/sq12/a.jpg; with plotbh "P3" it resolves to
    	    		// /xxsqfj/P3/a.jpg.
    	    		if (!strFj.equals("")){
	    	    		if (strTmpPlotbh.equals("")){
	    	    			strImageFj=strServerIp+"/xxsqfj/sq"+strTmpSqjgbh+"/"+strFj;
	    	    		}else{
	    	    			strImageFj=strServerIp+"/xxsqfj/"+strTmpPlotbh+"/"+strFj;
	    	    		}
    	    		}
    	    		// Fj_url stays empty when the post has no attachment.
    	    		bundle.putString("Fj_url", strImageFj);
    	    		bundle.putString("Fj_name", strFj);
    	    		bundle.putString("Fj_dir", "xxsqfj");
    	    		bundle.putString("Rqzd",listItem.get(i).get("author").toString().trim());

					intent.putExtras(bundle);
					intent.setClass(XxsqActivity.this, BrowXxsqActivity.class);
				    startActivity(intent);
    	    		}}});
	 
        // Starts the first load; nCurrentPage was set to 1 above.
        ListZl();
	}
	
    /**
     * Fetches page nCurrentPage on a new thread and reports back through mHandler with message 2,
     * 4 or 3.
     */
    public void ListZl(){
      	new Thread(){
    		public void run(){
    		    try{  
    			  String baseUrl =strServerIp+"/xxsqAction!MobileList.action?loginrb=2&plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);
    			  HttpGet httpGet = new HttpGet(baseUrl);
    			  HttpClient httpClient = new DefaultHttpClient();
    			  HttpResponse httpResponse = httpClient.execute(httpGet);
    		      String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    		      httpClient.getConnectionManager().shutdown();
    			  //获取页码信息
                  JSONObject jsonobjectTest=new JSONObject(resultString);
    		      // The server's page numbers overwrite the requested ones and decide below
    		      // whether the rows replace or extend the list.
    		      nTotalPage=jsonobjectTest.getInt("iTotalPage");
    		      nCurrentPage=jsonobjectTest.getInt("iCurrentPage");

                  //开始读取数据
    		      JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");
                  ArrayList<HashMap<String,Object>> pageItems=new ArrayList<HashMap<String,Object>>();
                  //遍历JSONArray
                  for(int i=0;i<jsonArray.length();i++){ 
	              //获取JSONObject
	              JSONObject jsonobject=jsonArray.getJSONObject(i);
                  String strId=Integer.toString(jsonobject.getInt("id"));
                  String strTitle=jsonobject.getString("title");
                  String strZy=jsonobject.getString("zy");
                  String strMessage=jsonobject.getString("message").trim();
                  // Removes entities, then tags, then stray angle brackets, so "<p>Hi&nbsp;</p>"
                  // becomes "Hi".
                  strMessage=strMessage.replaceAll("\\&[a-zA-Z]{1,10};", "");
                  strMessage=strMessage.replaceAll("<[^>]*>", "");
                  strMessage=strMessage.replaceAll("[<>]", "").trim();
                  String strFj=jsonobject.getString("fj");
                  // Only the first 16 characters of rqzd are kept; a shorter value throws, and the
                  // catch below then fails the whole page.
                  String strAuthor="发布时间:"+jsonobject.getString("rqzd").substring(0, 16);
                  HashMap<String,Object> map=new HashMap<String,Object>();
                  map.put("id", strId);
                  map.put("title", strTitle);
                  map.put("zy", strZy);
          	      map.put("message",strMessage);
          	      map.put("author", strAuthor);
                  map.put("plotbh",jsonobject.getString("plotbh").trim());
                  map.put("sqjgbh",jsonobject.getString("sqjgbh").trim());
                  map.put("fj",strFj);
                  
                  // Math.random()*5+1 lies in [1,6), and rounding yields 1 to 6; 1 and 6 each
                  // cover only half a unit, so they are half as likely as 2 to 5. For example,
                  // 0.95 gives 5.75, which rounds to 6 and selects headphoto6.
                  int nTmp=(int) (Math.round(Math.random() * 5 + 1));
                  if (nTmp==1){
                	  map.put("logo", R.drawable.headphoto1);
                  }else if (nTmp==2){
                	  map.put("logo", R.drawable.headphoto2);
                  }else if (nTmp==3){
                	  map.put("logo", R.drawable.headphoto3);
                  }else if (nTmp==4){
                	  map.put("logo", R.drawable.headphoto4);
                  }else if (nTmp==5){
                	  map.put("logo", R.drawable.headphoto5);
                  }else{
                	  map.put("logo", R.drawable.headphoto6);
                  }
                  
                  pageItems.add(map);
    		   }
                  
                  // Page 1 replaces the list (message 2); any later page is appended (message 4).
                  if (nCurrentPage==1){
                     mHandler.obtainMessage(2, pageItems).sendToTarget();
                  }else{
                     mHandler.obtainMessage(4, pageItems).sendToTarget();
                  }
              }catch (Exception e){
            	  e.printStackTrace();
				  // Reverts the increment made by onLoadMore so the next attempt requests the same
				  // page; page 1 is never lowered to 0.
				  if (nCurrentPage>1) nCurrentPage--;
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

	/**
	 * Returns a file Uri for the cached copy of filename, downloading url into the cache on first
	 * use, or null on failure. It runs on background threads, so UI work here goes through
	 * runOnUiThread.
	 */
	public Uri returnBitMap(String url,String filename) {
		Uri uri;
		String strDir=Environment.getExternalStorageDirectory().getPath();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			//储存到SDCard
			File mars_file = new File(strDir+"/wuyequan/adtffj");
	        if (!mars_file.exists()) {
	           mars_file.mkdirs();//如果不存在该配置目录，则尝试建立
	        }
	        File file=new File(strDir+"/wuyequan/adtffj/"+filename);  
	        // An existing cached file is reused without contacting the server.
	        if (file.exists()) {  
	        	uri=Uri.fromFile(file);
	        }else{
			   //首次使用，从网络读取
			   HttpURLConnection conn = null;
			   InputStream is = null;
			   FileOutputStream fos = null;
			   try {
			   URL myFileUrl = new URL(url);
			   conn = (HttpURLConnection) myFileUrl.openConnection();
			   conn.setConnectTimeout(5000);
			   conn.setDoInput(true);
			   conn.connect();

				// Downloads into a "tmp" prefixed file and renames it only after the copy
				// finishes, so an interrupted download is never taken for the cached file.
				File filetmp = new File(strDir+"/wuyequan/adtffj/tmp"+filename);//获取文件对象
                is=conn.getInputStream();
				fos = new FileOutputStream(filetmp);
				byte[] buffer =new byte[1024];
				int len;
				while ((len = is.read(buffer))!= -1){
					fos.write(buffer,0,len);
				}
				is.close();
				fos.close();
				filetmp.renameTo(file);
                uri=Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				uri=null;
			} finally {
				try { if (is!=null) is.close(); } catch (IOException e) { }
				try { if (fos!=null) fos.close(); } catch (IOException e) { }
				if (conn!=null) conn.disconnect();
			}
	    }
        }else{
        // The toast is posted to the UI thread because this method is called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(XxsqActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
            }
        });
        uri=null;
	}
	  return uri;

  }

	@Override
	public void onRefresh() {
		// A pull-down always reloads from page 1, and message 2 then replaces the list.
		nCurrentPage=1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// At or past the last page reported by the server, the footer animation is stopped and no
		// request is made.
		if (nCurrentPage>=nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}

	/**
	 * Decides from strAdPayGoldRb whether this tap earns coins. "2" pays once per ad, only while
	 * no claim is stored under strAd_Dgbh. "3" pays once per day, unless the stored date equals
	 * today's. Any other value pays on every tap. The claim is stored under the ad id before the
	 * request; if the request fails, the previous value is restored so the tap can be claimed
	 * again.
	 */
	public void payGold(){
		//判断是否已付过
		final SharedPreferences share =getSharedPreferences("wuyequan", MODE_PRIVATE);
		final String strPay=share.getString(strAd_Dgbh,"");
		String strDate=new JspCalendar().getDate();
		boolean blPay;
		if (strAdPayGoldRb.equals("2")){
			if (strPay.equals("")){
				blPay=true;
			}else{
				blPay=false;
			}
		}else{
			if (strAdPayGoldRb.equals("3")){
				if (strPay.equals(strDate)){
					blPay=false;
				}else{
					blPay=true;
				}
			}else{
				blPay=true;
			}
		}
		if (blPay==false){
			//不加金币
		}else{
			//登记已付信息
			SharedPreferences.Editor editor=share.edit();
			editor.putString(strAd_Dgbh,strDate);
            editor.commit(); 
			//后台获取金币
			new Thread(){
				public void run(){
					try{  
						String strDgbh=strAd_Dgbh;
						String baseUrl =strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						// The response body must be a plain integer; anything else throws and
						// restores the earlier claim. The toast is shown only for a positive
						// count.
						nPayGold=Integer.parseInt(resultString);
						if (nPayGold>0){
							mHandler.sendEmptyMessage(8);
						}
					}catch (Exception e){
						e.printStackTrace();
						share.edit().putString(strAd_Dgbh,strPay).commit();
					}
				}		
			}.start(); 
			
		}
		
	}

}
