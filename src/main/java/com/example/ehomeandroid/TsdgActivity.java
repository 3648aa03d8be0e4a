/*
 * Shows a pull-to-refresh, paged list of records fetched as JSON from the server, with an optional
 * ad image above it. Background threads do all network and file work and report back to mHandler
 * through message codes: 1 ad image ready, 2 first page, 3 load failed, 4 delete failed, 5 delete
 * done, 6 next page, 8 gold toast, 9 open big image. The handler runs on the main thread and is
 * the only code that changes listItem. ListZl fetches the page named by nCurrentPage using the
 * clause in strSql, and onRefresh and onLoadMore set that page before calling it. Opening a row
 * records its index and id so that a RESULT_OK return can delete it through SetDeleteFlag.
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
import android.view.Menu;
import android.view.MenuItem;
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

public class TsdgActivity extends Activity implements XListView.IXListViewListener{
	
	String strServerIp;		
	String strBh;	
	String strName;
	/**
	 * WHERE clause sent to the server; when empty, ListZl fills in the default filter for the
	 * logged-in user, and a search result replaces it.
	 */
	String strSql;
	/**
	 * nTotalPage and nCurrentPage are overwritten from each server response; nCurrentRow is the
	 * list index of the row opened last, and message 5 removes it.
	 */
	int nTotalPage,nCurrentPage,nCurrentRow;
	String strPlotBh;
	private Handler mHandler;
	TextView  textTitle;
	XListView listViewZl; 
	String strMkmc;
	/**
	 * Id of the row opened last; SetDeleteFlag sends it to the server.
	 */
	String strId;
	String strAd_Fj,strAd_Url,strAd_Dgbh,strAd_Fjbig,strImageURI;
	/**
	 * Pay mode read by payGold: "2" pays once per ad, "3" pays once per day, and any other value
	 * pays on every click.
	 */
	String strAdPayGoldRb;
	/**
	 * Written by the payGold worker thread and read by handler case 8 for the toast text.
	 */
	int nPayGold;

	/**
	 * Backing list of listItemAdapter; worker threads build separate lists and hand them to
	 * mHandler, so this list only changes on the main thread.
	 */
	ArrayList<HashMap<String, Object>> listItem =  new ArrayList<HashMap<String, Object>>(); 
	MyApplication myApp;
	SimpleAdapter listItemAdapter;
	Dialog waitDialog;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tsdg);
		// Lifts the default thread-policy checks on API levels above 13.
		if (Build.VERSION.SDK_INT > 13) { 
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
		    permitAll().build(); 
		    StrictMode.setThreadPolicy(policy); 
		}
		
		myApp = (MyApplication)getApplication();
		Bundle tmpBundle = this.getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strName = myApp.getLoginName();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		strMkmc = tmpBundle.getString("Mkmc");

		nCurrentPage = 1;
		strSql = "";
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(tmpBundle.getString("Mkmc"));

		// The "logo" value is a drawable resource id, which SimpleAdapter binds to the ImageView.
		listItemAdapter = new SimpleAdapter(this,listItem,
	    		R.layout.itemtsdg, //ListItem的XML实现
	    		//动态数组与ImageItem对应的子项        
	    		new String[] {"message", "author", "logo"}, 
	    		//ImageItem的XML文件里面的一个ImageView,两个TextView ID
	    		new int[] {R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo}
	    		);

		strAd_Fj = tmpBundle.getString("Ad_Fj");
		strAd_Url = tmpBundle.getString("Ad_Url");
		strAd_Dgbh = tmpBundle.getString("Ad_Dgbh");
		strAd_Fjbig = tmpBundle.getString("Ad_Fjbig");
		nPayGold = 0;
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and can
		// touch views and listItem.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {	
				switch (msg.what) {
					case 1:
						// msg.obj is the file Uri returned by returnBitMap.
						if(msg.obj != null){
							imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
						}
						break;
					case 2: //任务完成
						if(waitDialog != null){
							waitDialog.cancel();
						}
						// A first-page result replaces the whole list and ends the pull-to-refresh
						// state.
						listItem.clear();
						listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						listItemAdapter.notifyDataSetChanged();
						listViewZl.stopRefresh();
						JspCalendar d = new JspCalendar();
						listViewZl.setRefreshTime(d.getDateTime());						
						break;
					// Stops both the refresh and the load-more indicators, because either one may
					// have started the failed load.
					case 3: //任务失败
						if(waitDialog != null){
							waitDialog.cancel();
						}
						Toast.makeText(TsdgActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
						listViewZl.stopRefresh();
						listViewZl.stopLoadMore();
						break;
					case 4:
						Toast.makeText(TsdgActivity.this, "删除失败，请重试!",Toast.LENGTH_LONG).show();
						break;
					case 5: 
						// Removes the row recorded when it was opened for detail, after the server
						// call in SetDeleteFlag returned.
						listItem.remove(nCurrentRow);
						listItemAdapter.notifyDataSetChanged();
						break;
					case 6: //任务完成
						if(waitDialog != null){
							waitDialog.cancel();
						}
						// Later pages are appended to the rows already shown.
						listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						listItemAdapter.notifyDataSetChanged();
						listViewZl.stopLoadMore();						
						break;
					case 8:
						Toast toast = new Toast(getApplicationContext());
						View toastRoot = getLayoutInflater().inflate(R.layout.ehometoast, null); 
						ImageView logo = (ImageView) toastRoot.findViewById(R.id.imageLogo);
						logo.setImageResource(R.drawable.gold);
						TextView txtMsg = (TextView) toastRoot.findViewById(R.id.textViewItemMessage);
			        	txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");  
			        	toast.setDuration(Toast.LENGTH_SHORT);
			        	toast.setView(toastRoot);
			        	toast.show();	   
			        	break;
					// msg.obj is the local Uri of the big ad image, which is passed to the photo
					// viewer.
					case 9:
						strImageURI = msg.obj.toString();
						Intent intent=new Intent(); 
			    		Bundle bundle=new Bundle();
			    		bundle.putString("ServerIp",strServerIp);
			    		bundle.putString("Login_PlotBh",strPlotBh);
			    		bundle.putString("ImageURI",strImageURI);
			    		intent.putExtras(bundle);
						intent.setClass(TsdgActivity.this,BrowPhotoActivity.class);
			    		startActivity(intent);						
				}
				super.handleMessage(msg);
			}
		};	
		
		// Fetches or reuses the cached ad image in the background; a message is sent only for a
		// non-null Uri, so on failure the image view keeps its layout default.
		if(!strAd_Fj.equals("")){
			  new Thread() { 
				  public void run() { 
					  Message msg = new Message();
					  msg.what = 1;
					  String strImageFj = strServerIp+"/adtffj/"+strAd_Fj;
					  msg.obj = returnBitMap(strImageFj,strAd_Fj);
					  if(msg.obj != null){
						  mHandler.sendMessage(msg);
					  }
				  } 
			  }.start(); 
		}else{
			imageViewAd.setVisibility(View.GONE);
		}
		
		imageViewAd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				payGold();
				// An ad URL takes priority over the big image. The big file is fetched from
				// "/adtffj/big" plus strAd_Fj and cached as "big" plus that name, while
				// strAd_Fjbig only decides whether it is fetched.
				if(!strAd_Url.equals("")){
		    		Intent intent = new Intent();
		    		intent.setData(Uri.parse(strAd_Url));
		    		intent.setAction(Intent.ACTION_VIEW);
		    		startActivity(intent);						
				}else{
					if(!strAd_Fjbig.equals("")){
						  new Thread() { 
							  public void run() { 
								  Message msg = new Message();
								  msg.what = 9;
								  String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj;
								  msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);
								  if(msg.obj != null){
									  mHandler.sendMessage(msg);
								  }
							  } 
						  }.start(); 
					}					
				}
			}
		});	   
		
		//新增
		ImageButton buttonNew = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	    		Bundle bundle = new Bundle();
	    		bundle.putString("ServerIp",strServerIp);
	    		bundle.putString("Login_PlotBh",strPlotBh);
	    		bundle.putString("Login_Bh",strBh);
	    		intent.putExtras(bundle);
				intent.setClass(TsdgActivity.this,SetTsdgActivity.class);
				// onActivityResult has no branch for request 101, so returning from this screen
				// does not reload the list.
				startActivityForResult(intent,101);				
			}
		});
		
		//退出
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();				
			}
		});		
		
		// Pull gestures reach onRefresh and onLoadMore through the listener registered here.
		listViewZl = (XListView)findViewById(R.id.listViewZl);  
		listViewZl.setPullLoadEnable(true);  
		listViewZl.setPullRefreshEnable(true);  
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// position 0 is the list header
				int nSelected = arg2 - 1;
				// Besides the header, this rejects a footer position (size + 1) and any click
				// before data has loaded.
				if(nSelected < 0 || nSelected >= listItem.size()){
					System.out.println("found index>size error");
					return;
				}
				String strTitle= listItem.get(nSelected).get("title").toString();
				String strMessage= listItem.get(nSelected).get("message").toString();
				strId= listItem.get(nSelected).get("id").toString();
				String strMansl= listItem.get(nSelected).get("mansl").toString();
				String strMancl= listItem.get(nSelected).get("mancl").toString();
				// Kept so that a RESULT_OK return for request 100 deletes this exact row.
				nCurrentRow = nSelected;
				Intent intent = new Intent();
	    		Bundle bundle = new Bundle();
	    		bundle.putString("Mkmc",strMkmc);
	    		bundle.putString("Rqzd",listItem.get(nSelected).get("rqzd").toString());
	    		bundle.putString("Tsinfo",strMessage);
	    		bundle.putString("Mansl",strMansl);
	    		bundle.putString("Mancl",strMancl);
	    		bundle.putString("Slbz",listItem.get(nSelected).get("slbz").toString());
	    		bundle.putString("Tsdx",listItem.get(nSelected).get("tsdx").toString());
	    		intent.putExtras(bundle);
				intent.setClass(TsdgActivity.this,BrowTsdgActivity.class);
				startActivityForResult(intent,100);
			}			
		});
		// The first load uses page 1 and the default clause.
		ListZl();
	}
	
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Request 100 is the detail screen; RESULT_OK asks for the opened row to be deleted.
          if(resultCode == RESULT_OK && requestCode == 100) {// delete the current row
              SetDeleteFlag();
	      }
          // Request 102 is the search screen; its clause replaces strSql and the list reloads from
          // page 1.
          if(resultCode == RESULT_OK && requestCode == 102) {// search result
              strSql = data.getStringExtra("SQL");
              onRefresh();
	      }
              super.onActivityResult(requestCode, resultCode, data);
     }
	
	/**
	 * Runs one page request on a worker thread and posts message 2, 6 or 3 to mHandler.
	 */
	public void ListZl()  
	{	
		new Thread() { 
			public void run() { 
				try{	
					// Once filled in, the default clause persists in strSql, so later refreshes
					// and pages reuse it.
					if(strSql.equals(""))
						strSql = "where tsdw='"+strBh+"' and flagd=0";
					// The clause is encoded twice, so the server must decode twice; for example, a
					// quote becomes "%27" and then "%2527".
					String strTmpSql = URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");
					String strUrl = strServerIp+"/tsdgAction!MobileList.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(strUrl);
		  		HttpClient  httpClient = new DefaultHttpClient();
		  		HttpResponse httpResponse = httpClient.execute(httpGet);
		    	String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		    	httpClient.getConnectionManager().shutdown();
		    	JSONObject jsonobjectTest = new JSONObject(strResult);
		    	// The server's page numbers overwrite the local ones, so the choice between
		    	// message 2 and 6 below follows the page the server reports.
		    	nTotalPage = jsonobjectTest.getInt("iTotalPage");
		    	nCurrentPage = jsonobjectTest.getInt("iCurrentPage");

		    	JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
		   	    ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jsonArray.length(); i++) {  		
		  			JSONObject jsonobject = jsonArray.getJSONObject(i);  
		  			String strId = Integer.toString(jsonobject.getInt("id"));
		  			String strTitle = jsonobject.getString("bh"); 
		  			String strMessage = jsonobject.getString("tsinfo");

		  			String strMancl = jsonobject.getString("mancl").trim();
		  			String strAuthor;
		  			// The author line shows the date plus a handled flag that is "no" when mancl
		  			// is blank and "yes" otherwise.
		  			if(strMancl.equals("")){
		  				strAuthor = "日期:"+jsonobject.getString("rqzd")+"   处理:否";
		  			}else{
		  				strAuthor = "日期:"+jsonobject.getString("rqzd")+"   处理:是";
		  			}
		  			
		  			String strMansl = jsonobject.getString("mansl").trim();
	  			    HashMap<String, Object> map = new HashMap<String, Object>();   
	  			    map.put("id", strId);
	  			    map.put("title" , strTitle);
	  			    map.put("message", strMessage);
	  			    map.put("author", strAuthor);
	  			    map.put("mansl", strMansl);  	
	  			    map.put("mancl",strMancl);
  			    	map.put("rqzd",jsonobject.getString("rqzd").trim());
  			    	map.put("slbz",jsonobject.getString("slbz").trim());
  			    	map.put("tsdx",jsonobject.getString("tsdx").trim());
	  			    // The row icon marks whether mansl is filled in.
	  			    if(!strMansl.equals("")){
		  			    map.put("logo",R.drawable.tsdglogoysl);	        			
	  			    }else{
		  			    map.put("logo",R.drawable.tsdglogonsl);	  	
	  			    }
 			        pageItems.add(map);  
				} 
				if(nCurrentPage == 1){
					mHandler.obtainMessage(2, pageItems).sendToTarget();
				}else{
					mHandler.obtainMessage(6, pageItems).sendToTarget();				
				}
			} catch (Exception e) { 
				e.printStackTrace();
				// Undoes the increment from onLoadMore so a retry asks for the same page; page 1
				// stays at 1.
				if(nCurrentPage > 1) nCurrentPage--;
				mHandler.sendEmptyMessage(3);
			} 
		} 
	}.start(); 
		
}
	
	/**
	 * Sends the delete request for strId and ignores the response body; any call that completes
	 * without an exception counts as success and posts message 5.
	 */
	public void SetDeleteFlag()  
	{	
		new Thread() { 
			public void run() { 
				try{				
					String strUrl = strServerIp+"/tsdgAction!MobileSetDeleteFlag.action?id="+strId;
					HttpGet httpGet = new HttpGet(strUrl);
		    	HttpClient  httpClient = new DefaultHttpClient();
		    	httpClient.execute(httpGet);
		    	httpClient.getConnectionManager().shutdown();
		    	mHandler.sendEmptyMessage(5);
			} catch (Exception e) { 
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 查询: SetTsdgFindActivity returns the WHERE clause as "SQL"
		startActivityForResult(new Intent(this, SetTsdgFindActivity.class), 102);
		return true;
	}
	
	/**
	 * Returns a file Uri for the cached copy under external storage /wuyequan/adtffj, downloading
	 * it first if absent. It returns null when storage is not mounted or the download throws. It
	 * runs on worker threads, so its toast is posted to the UI thread.
	 */
	public Uri returnBitMap(String url,String filename){  
		Uri myImageUri = null;
	    URL myFileUrl = null;  
	    InputStream is = null;
	    FileOutputStream fos = null;
	    String strDir = Environment.getExternalStorageDirectory().getPath();
	    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	    	//先看SD卡中是否有这个文件
    		File mars_file = new File(strDir+"/wuyequan/adtffj");
    		if(!mars_file.exists()){
    			mars_file.mkdirs();
    		}
	    	File file = new File(strDir+"/wuyequan/adtffj/"+filename);
	    	// An existing file is reused without checking the server, so a changed image with the
	    	// same name is not fetched again.
	    	if(file.exists()){
	    		myImageUri = Uri.fromFile(file);
	    	}else{
	    		HttpURLConnection conn = null;
	    		try {  
		    	    myFileUrl = new URL(url);  
		    	    conn = (HttpURLConnection)myFileUrl.openConnection();
		    	    // Only the connect step has a 5-second timeout; no read timeout is set.
		    	    conn.setConnectTimeout(5000);    
		    	    conn.setDoInput(true);    
		    	    conn.connect();
		    		// The download goes to a "tmp" prefixed file and is renamed afterwards, so an
		    		// interrupted download never sits under the cached name; the next attempt
		    		// truncates the tmp file.
		    		File filetmp = new File(strDir+"/wuyequan/adtffj/tmp"+filename);
		    		is = conn.getInputStream();
		    		fos = new FileOutputStream(filetmp);
		    		 byte[] buffer = new byte[1024];
		    		 int len = 0; 
		    		 while ((len = is.read(buffer)) != -1) { 
		    			 fos.write(buffer, 0, len);    
		    		}    
	    		    is.close(); 
	    		    fos.close(); 
	    		    filetmp.renameTo(file);
	    		    myImageUri = Uri.fromFile(file);   		    
	    		  } catch (IOException e) {    
	    		    e.printStackTrace();    
	    		  } finally {
	    		    // Repeats the closes for the exception path; closing an already-closed stream
	    		    // has no effect here.
	    		    try { if (is != null) is.close(); } catch (IOException e) { }
	    		    try { if (fos != null) fos.close(); } catch (IOException e) { }
	    		    if (conn != null) conn.disconnect();
	    		  } 
	    	}  		
	    }else{
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(TsdgActivity.this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
    			}
    		});
	    }
	    return myImageUri;  
}	
	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1, and the handler then replaces the list.
		nCurrentPage = 1;
		ListZl();
	}
	
	@Override
	public void onLoadMore() {
		// Stops at the last page, for example when nCurrentPage is 3 and nTotalPage is 3; the
		// increment below is undone in ListZl if the request fails.
		if(nCurrentPage >= nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}	
	
	/**
	 * Records the click in shared preferences under the ad's key, then asks the server to pay gold
	 * on a worker thread, depending on the pay mode.
	 */
	public void payGold(){
    	final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);
    	// Holds the date of the last paid click for this ad, or "" if it was never paid.
    	final String strPay = share.getString(strAd_Dgbh,"");
    	JspCalendar jspCal = new JspCalendar();
    	String strDate = jspCal.getDate();
    	// "2": pay once per ad, "3": pay once per day, otherwise every click
    	boolean bDel = true;
    	// In mode "2" any stored date blocks payment; in mode "3" payment is blocked only when the
    	// stored date equals today's date from getDate.
    	if(strAdPayGoldRb.equals("2")){
    		bDel = strPay.equals("");
    	}else if(strAdPayGoldRb.equals("3")){
    		bDel = !strPay.equals(strDate);
    	}
    	if(bDel){
    		SharedPreferences.Editor editor = share.edit();
    		editor.putString(strAd_Dgbh,strDate);
    		editor.commit();
					  new Thread() { 
						  public void run() { 
							  try{	
								  String strDgbh = strAd_Dgbh;
									String strUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
									HttpGet httpGet = new HttpGet(strUrl);
						    	HttpClient  httpClient = new DefaultHttpClient();
						    	HttpResponse httpResponse = httpClient.execute(httpGet);
						    	String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						    	httpClient.getConnectionManager().shutdown();
						    	// The response body must be a plain integer count; anything else
						    	// throws and lands in the catch, which restores the preference.
						    	nPayGold = Integer.parseInt(strResult);
						    	// The toast appears only when the server reports a positive
						    	// amount.
						    	if(nPayGold > 0)
						    		mHandler.sendEmptyMessage(8);
							} catch (Exception e) { 
								e.printStackTrace();
								share.edit().putString(strAd_Dgbh,strPay).commit();
							} 
						  } 
					  }.start(); 	 		
    	}			
	}	 

}
