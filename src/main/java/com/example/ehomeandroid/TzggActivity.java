/*
 * Shows a paged list of notice items fetched as JSON from the server, with an optional ad image
 * above it that is cached on external storage. Worker threads do all network and file work and
 * report back through mHandler by message code: 1 shows the ad image, 2 replaces the list with
 * page 1, 3 appends a later page, 4 reports failure, 8 shows the gold toast and 9 opens the large
 * ad image. Pull-to-refresh resets nCurrentPage to 1 and load-more raises it until nTotalPage is
 * reached; ListZl fetches whatever page nCurrentPage holds. Tapping an item opens BrowTzggActivity
 * with the item's fields and attachment URL, and tapping the ad calls payGold before opening a
 * link or the large image.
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
 * Implements the XListView listener so that the list's pull gestures call onRefresh and
 * onLoadMore, which drive the paging.
 */
public class TzggActivity extends Activity implements XListView.IXListViewListener{

	int nScreenWidth;
	int nScreenHeight;
	
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
	
    int    nPayGold;			//广告付费的金币个数
    String strAdPayGoldRb;		//广告付费金币规则
    
    String strServerIp;
	String strBh;
	String strPlotBh;
	String strSqjgBh;
	String strMkmc;
	TextView textTitle;
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	XListView listViewZl;
	MyApplication myApp;
	Dialog waitDialog;
	/**
	 * Written on the UI thread by onRefresh and onLoadMore, and overwritten in the ListZl worker
	 * thread by the server's iCurrentPage.
	 */
	int nCurrentPage;
	/**
	 * Set only from the server's iTotalPage; until the first load succeeds it is 0, so onLoadMore
	 * does nothing.
	 */
	int nTotalPage;
	
	private Handler mHandler;
	String strImageURI;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tzgg);
		// Relaxes the thread policy on API levels above 13, so disk or network work on this thread
		// raises no StrictMode penalty.
		if (android.os.Build.VERSION.SDK_INT > 13) {
			 StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			 StrictMode.setThreadPolicy(tp); 
		} 
		myApp = (MyApplication)TzggActivity.this.getApplication();
		
	    Bundle bundle = this.getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strSqjgBh = myApp.getSqjgBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
	    // The launching intent must carry Mkmc and the four Ad_ strings as non-null values,
	    // because the Ad_ values are later compared with equals.
	    strMkmc = bundle.getString("Mkmc");	
	    nCurrentPage = 1;
	    
		textTitle = (TextView)findViewById(R.id.textTitle);	
	    textTitle.setText(bundle.getString("Mkmc"));	
	    
		// Binds the title, message and author strings to text views; "flag" holds a drawable
		// resource id, which SimpleAdapter shows in the ImageView.
		listItemAdapter = new SimpleAdapter(this,
				listItem,
				R.layout.itemtzgg, 
				new String[] {
						"title",
						"message",
						"author",
						"flag"
				},
				new int[] {
						R.id.textViewItemTitle,
						R.id.textViewItemMessage,
						R.id.textViewItemAuthor,
						R.id.imageViewFlag
				}
		);
		
	    DisplayMetrics dm = new DisplayMetrics();       
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		nScreenWidth = dm.widthPixels;
		nScreenHeight  = dm.heightPixels;
		
			    
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;
		
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		// Created in onCreate on the UI thread, so every case runs on the main thread and may
		// touch views and listItem.
		mHandler = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){	
				case 1:
					//显示广告图片
					strImageURI = msg.obj.toString();
					// Case 1 receives the local file Uri from returnBitMap, not the remote
					// address.
					imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));  
					break;
				case 2:
					if(waitDialog !=null)
						waitDialog.cancel();
					// Case 2 carries page 1, so it replaces the whole list; case 3 appends a later
					// page to the rows already shown.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
			        listViewZl.stopRefresh();
			        listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if(waitDialog !=null)
						waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
			        listViewZl.stopLoadMore();
					break;
				case 4: 			
					if(waitDialog !=null)
						waitDialog.cancel();
					Toast.makeText(TzggActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
			        // A failure can come from either a refresh or a load-more, so both indicators
			        // are stopped.
			        listViewZl.stopRefresh();
			        listViewZl.stopLoadMore();
			        break;
				case 8:
		               Toast toast = new Toast(getApplicationContext());
		               View toastRoot = getLayoutInflater().inflate(R.layout.ehometoast, null);
		               ImageView imageLogo = (ImageView)toastRoot.findViewById(R.id.imageLogo);	
		               imageLogo.setImageResource(R.drawable.gold);
		               TextView txtMsg  = (TextView) toastRoot.findViewById(R.id.textViewItemMessage);
		               // nPayGold was set by the payGold worker before it sent message 8, and only
		               // a value above 0 triggers this toast.
		               txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
		               toast.setDuration(Toast.LENGTH_SHORT);
		               toast.setView(toastRoot);
		               toast.show();
		               		               
		               break;
				case 9:
					// Case 9 hands the cached large image's local Uri to BrowPhotoActivity along
					// with the server and plot values.
					strImageURI =  msg.obj.toString(); //图片地址
					Intent intent = new Intent();			
					Bundle bundle = new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle);
					intent.setClass(TzggActivity.this, BrowPhotoActivity.class);
					startActivity(intent);
					
					break;
				}

				super.handleMessage(msg);
			}			
		};
		
		
		// When Ad_Fj is empty no download starts and the image view collapses to height 0.
		if(!strAd_Fj.equals("")){	
		 new Thread(){public void run(){
				 Message msg = new Message();
				 msg.what = 1;			
				 String strImageFj =  strServerIp+"/adtffj/"+strAd_Fj; //图片地址
				 msg.obj = returnBitMap(strImageFj,strAd_Fj);	
				 // returnBitMap returns null when there is no SD card or the download fails; then
				 // nothing is sent and the view keeps its default content.
				 if(msg.obj!=null){
				    mHandler.sendMessage(msg);			    
				 }
			}}.start();	
	    } else {
	    	ViewGroup.LayoutParams para = imageViewAd.getLayoutParams();
	    	para.height = 0; 
	    	imageViewAd.setLayoutParams(para);
	    }
		
		imageViewAd.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
                //点击放大图片
				payGold();
				
				// A non-empty Ad_Url takes priority and opens in a viewer app; the large image is
				// fetched only when there is no URL and Ad_Fjbig is non-empty.
				if(!strAd_Url.equals("")){
					Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction(android.content.Intent.ACTION_VIEW);
					startActivity(intent);
				} else if(!strAd_Fjbig.equals("")){	
				 new Thread(){public void run(){
						 Message msg = new Message();
						 msg.what = 9;			
						 String strImageFj =  strServerIp+"/adtffj/big"+strAd_Fj; //图片地址
						 // The "big" prefix keeps this file apart from the small ad image in the
						 // same cache folder.
						 msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);	
						 if(msg.obj!=null){
						    mHandler.sendMessage(msg);			    
						 }
					}}.start();		
				}
				
			}
		});
		
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);		
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}});
		
		//点击通知公告条目
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(TzggActivity.this);
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                int  nIndex = position-1; //减去列表头
				// Positions that fall outside listItem, such as the header at position 0, are only
				// logged; position 1 maps to index 0.
				if (nIndex<0 || nIndex>=listItem.size()) {
					System.out.println("found index>size error");
				}
				else {
				  
					String strTitle=listItem.get(nIndex).get("title").toString();
					String strMessage=listItem.get(nIndex).get("message").toString();
					// These keys are put into every row by ListZl, so any row read here has them.
					String strFj=listItem.get(nIndex).get("fj").toString().trim();
					String strTmpPlotBh=listItem.get(nIndex).get("plotbh").toString().trim();
					String strTmpSqjgBh=listItem.get(nIndex).get("sqjgbh").toString().trim();

					Intent intent = new Intent();			
					Bundle bundle = new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Rqzd", listItem.get(nIndex).get("rqzd").toString());
					bundle.putString("Fbdw", listItem.get(nIndex).get("fbdw").toString());
					bundle.putString("Title", strTitle);
					bundle.putString("Message",strMessage);
					//判断附件是否是图片格式
					String strImageFj = "否";
					String strFj_url = "";
					if(!strFj.equals("")){				
				      // The type is judged from the last four characters, lowercased: "notice.PNG"
				      // gives ".png", so Fj_image becomes "是".
				      String strTmp = strFj.substring(strFj.length()-4);
				      strTmp = strTmp.toLowerCase();
				      // With an empty plotbh the attachment sits under "/tzggfj/sq" plus the
				      // sqjgbh; otherwise it sits under "/tzggfj/" plus the plotbh.
				      if(strTmpPlotBh.equals(""))
				    	  strFj_url =  strServerIp+"/tzggfj/sq"+strTmpSqjgBh+"/"+strFj;
				      else
				    	  strFj_url =  strServerIp+"/tzggfj/"+strTmpPlotBh+"/"+strFj;
				      
				      if(strTmp.equals(".jpg")||strTmp.equals(".bmp")|| strTmp.equals(".png"))
				    	  strImageFj = "是";
				      else
				    	  strImageFj = "否";
					}	    
					bundle.putString("Fj_image", strImageFj);
					bundle.putString("Fj_url", strFj_url);
					bundle.putString("Fj_name", strFj);
					bundle.putString("Fj_dir", "tzggfj");
					intent.putExtras(bundle);
					intent.setClass(TzggActivity.this, BrowTzggActivity.class);
					startActivity(intent);
				}
			}});

		ListZl(); //调用通知公告列表
	}

	//通知公告列表
	public void ListZl() {
		Thread loadingList = new Thread(){	
			public void run(){
				try{
					// The request names the page through nCurrentPage, so callers must set it
					// before calling ListZl; loginrb is always sent as 2.
					String baseUrl = strServerIp+ "/tzggAction!MobileList.action?sqjgbh="+strSqjgBh+"&loginrb=2&plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);
                    HttpGet httpGet = new HttpGet(baseUrl);				
                    HttpClient httpClient = new DefaultHttpClient();				
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    String resultString = EntityUtils.toString(
                         httpResponse.getEntity(), "UTF-8");					
                    httpClient.getConnectionManager().shutdown();
					
                    JSONObject jsonobjectTest = new JSONObject(resultString);
                    // The server's values replace both page counters, so the next onLoadMore
                    // compares against what the server reported.
                    nTotalPage = jsonobjectTest.getInt("iTotalPage");
                    nCurrentPage = jsonobjectTest.getInt("iCurrentPage");	
                    JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
		            for(int i=0;i<jsonArray.length();i++){
                    	JSONObject jsonobject = jsonArray.getJSONObject(i);
                    	String strId = Integer.toString(jsonobject.getInt("id"));
                    	String strTitle = jsonobject.getString("title");
                    	String strMessage = jsonobject.getString("info");
                    	String strFj = jsonobject.getString("fj");
                    	String strFlagzy = jsonobject.getString("flagzy").trim();
                    	// Author text combines two fields: fbdw "Office" and rqzd "2020-01-01"
                    	// give "<Office>  2020-01-01".
                    	String strAuthor = "<"+jsonobject.getString("fbdw")+">  "+jsonobject.getString("rqzd");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id",strId);
						map.put("title", strTitle);
						map.put("message", strMessage);						
						map.put("author", strAuthor);	
						map.put("fj", strFj);		
						map.put("fbdw", jsonobject.getString("fbdw").trim());
						map.put("rqzd", jsonobject.getString("rqzd").trim());
						map.put("sqjgbh", jsonobject.getString("sqjgbh").trim());
						map.put("plotbh", jsonobject.getString("plotbh").trim());
						// Only a trimmed flagzy of exactly "是" gets the zy icon; any other value
						// gets nzy.
						if(strFlagzy.equals("是"))
						  map.put("flag", R.drawable.zy);
						else
						  map.put("flag", R.drawable.nzy);
						pageItems.add(map);		
		            }
		            // Page 1 (from a refresh or the first load) replaces the list via message 2;
		            // later pages append via message 3.
		            if(nCurrentPage==1)
		                mHandler.obtainMessage(2, pageItems).sendToTarget();
		            else         
		                mHandler.obtainMessage(3, pageItems).sendToTarget();
				}
				catch(Exception e){
					e.printStackTrace();
					// Rolls back the increment from onLoadMore so the next load-more asks for the
					// same page again: a failed page 3 leaves nCurrentPage at 2.
					if(nCurrentPage>1) nCurrentPage--;
					mHandler.sendEmptyMessage(4);
				}
			}
		};
		loadingList.start();
	}
	
	//#######################################################
	//main menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 从Url获取图片并缓存到SD卡，返回本地文件的Uri
	 */
	public Uri returnBitMap(String url,String filename) {
		// Caches files under "wuyequan/adtffj" on external storage; a file already there is
		// returned without any network call.
		Uri result = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		// 首先判断有没有sd卡
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File mars_file = new File(strDir + "/wuyequan/adtffj");
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}			
			File file = new File(strDir + "/wuyequan/adtffj/"+filename);
			if ( file.exists()) {
				result = Uri.fromFile(file);
			} else {
				// 客户端通过InputStream来读去网络数据，并在本地创建文件，在通过FileOutputStream进行读取图片的信息，
				// 最后把图片缓存到sd卡中，方便第二次用的时候进行读取
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl.openConnection();
					// The connection attempt gives up after 5 seconds and raises an IOException,
					// which leaves result null.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					
					// Downloads into a "tmp"-prefixed file and renames it only after the whole
					// stream is read, so a broken download never appears under the final name.
					File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"+filename);
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					// The streams are closed before the rename; the finally block closes them
					// again and ignores any error from that.
					is.close();
					fos.close();
					filetmp.renameTo(file);
                    result = Uri.fromFile(file);					
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}
			}
		} else {
			// The caller is a worker thread, so the no-SD-card toast is posted to the UI thread,
			// and the method returns null.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TzggActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			
		}
		return result;
	}

	@Override
	public void onRefresh() {
		// A refresh always asks for page 1, which ListZl delivers as a full replacement.
		nCurrentPage=1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// At or past the last page no request is made: with nCurrentPage 3 and nTotalPage 3 the
		// footer just stops loading.
		if(nCurrentPage>=nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}
	
	public void payGold() {
		// Keeps one SharedPreferences entry per ad, keyed by Ad_Dgbh and holding the date of the
		// last paid click.
		final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		boolean b = false;
		// Rule "2" blocks payment once any date is stored; rule "3" blocks it only when the stored
		// date is today; any other rule never blocks.
		if(strAdPayGoldRb.equals("2")){
			if(!strPay.equals("")){
				b = true;
			}
		} else if(strAdPayGoldRb.equals("3")){
			if(strPay.equals(strDate)){
				b = true;
			}
		}
		if(b)
			return;
		
		//保存本地标志
		SharedPreferences.Editor editor = share.edit();	
		editor.putString(strAd_Dgbh, strDate);
		editor.commit();
		//update gold
		Thread loadingList = new Thread(){	
			public void run(){
				try{
					String strDgbh = strAd_Dgbh;
					String baseUrl = strServerIp+ "/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
                    HttpGet httpGet = new HttpGet(baseUrl);				
                    HttpClient httpClient = new DefaultHttpClient();				
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    httpClient.getConnectionManager().shutdown();
                    
		            // The response body must be a plain integer; anything else throws, and the
		            // catch restores the previous stored value so a later click can try again.
		            nPayGold = Integer.parseInt(resultString);
		            if(nPayGold>0)
		            	 mHandler.sendEmptyMessage(8);
				}
				catch(Exception e){
					e.printStackTrace();
					share.edit().putString(strAd_Dgbh, strPay).commit();
				}
			}
		};
		loadingList.start();		
	}
}
