/*
 * Displays a paged list of notices fetched from the server, with an optional ad image above the
 * list. Background threads do the HTTP GETs and the ad downloads, then hand results to mHandler on
 * the main thread as numbered messages: 1 and 9 for ad images, 3 and 6 for list pages, 4 and 7 for
 * failures, 5 for a deleted row and 8 for a gold reward. nCurrentPage and nTotalPage are shared
 * between the pull gestures and the loader thread. Opening a row records strId and nCurrentRow so
 * that an OK result from the detail screen can flag that notice and remove that row. Tapping the
 * ad calls payGold, which uses SharedPreferences to limit how often the server is asked for a
 * reward.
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

public class FktzActivity extends Activity implements XListView.IXListViewListener {
	TextView textTitle;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	SimpleAdapter listItemAdapter;
	XListView listViewZl;
	/**
	 * Last page number reported by the server; onLoadMore compares against it.
	 */
	int nTotalPage;
	/**
	 * 1-based page to request; after each successful load it is overwritten with the server's
	 * iCurrentPage.
	 */
	int nCurrentPage;
	String strMkmc;
	String strBh;
	String strImageURI;
	/**
	 * Index in listItem of the row last opened; message 5 removes this index.
	 */
	int nCurrentRow;
	/**
	 * Written by the payGold thread and read by message 8 to build the toast text.
	 */
	int nPayGold;
	String strAdPayGoldRb;
	String strServerIp;
	
	String strPlotBh;
	
	Dialog waitDialog;
	MyApplication myApp;
	
	String strAd_Fj;
	String strAd_Fjbig;
	String strAd_Url;
	String strAd_Dgbh;
	/**
	 * Id of the notice last opened, sent by SetDeleteFlag.
	 */
	String strId;

	private Handler mHandler;// 主线程消息处理

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fktz);

		// 安卓4.0以网络编程
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myApp = (MyApplication) getApplication();
		Bundle bundle = this.getIntent().getExtras();

		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		// The starting intent must carry extras, and Ad_Fj, Ad_Url and Ad_Fjbig must be non-null,
		// because they are dereferenced below; an empty string means that ad part is absent.
		strMkmc = bundle.getString("Mkmc");
		nCurrentPage = 1;
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig =bundle.getString("Ad_Fjbig");
		nPayGold = 0;

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));

		// The adapter reads listItem directly, so every change to that list is followed by
		// notifyDataSetChanged; "logo" holds a drawable resource id.
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itemfktz, new String[] { "title", "info", "rq", "logo" },
				new int[] { R.id.textViewItemTitle, R.id.textViewItemMessage,
						R.id.textViewItemAuthor, R.id.imageLogo });

		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				// 判断发送过来的消息
				switch(msg.what){
				// Shows the cached thumbnail file whose Uri returnBitMap produced.
				case 1:
					if (msg.obj!=null){
						strImageURI= msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					}
					break;
				// A first-page result replaces the whole list and ends the pull-to-refresh
				// animation.
				case 3:
					if (waitDialog!=null)
						waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 4:
					if (waitDialog!=null)
						waitDialog.cancel();
					Toast.makeText(FktzActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				// Drops the row opened in the detail screen once the server accepted the delete
				// flag.
				case 5:
					listItem.remove(nCurrentRow);
					listItemAdapter.notifyDataSetChanged();
					break;
				// A later page is appended rather than replacing, and the load-more footer is
				// released.
				case 6:
					if (waitDialog!=null)
						waitDialog.cancel();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();   
					listViewZl.stopLoadMore();
					break;					
				case 7:
					Toast.makeText(FktzActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				// Builds a custom toast from the ehometoast layout showing the gold count the
				// server returned.
				case 8:
					Toast toast=new Toast(getApplicationContext());  
					View layout=getLayoutInflater().inflate(R.layout.ehometoast, null); 
					ImageView imageViewGold = (ImageView) layout.findViewById(R.id.imageLogo);
					imageViewGold.setImageResource(R.drawable.gold);
					TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);	
					txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
				    toast.setDuration(Toast.LENGTH_SHORT);
				    toast.setView(layout);  
				    toast.show();				
					break;	
				// Opens the large ad image in BrowPhotoActivity, passing the cached file Uri.
				case 9:
					strImageURI = msg.obj.toString();
					Intent intent = new Intent();  
					Bundle bundle = new Bundle();  
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intent.putExtras(bundle); 			
					intent.setClass(FktzActivity.this, BrowPhotoActivity.class);  
					startActivity(intent);   					
					break;	
				}			
				super.handleMessage(msg);
			}
		};		
		
		if (!strAd_Fj.equals("")) {
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					// The image is fetched from the server's adtffj folder and cached under the
					// same file name.
					String strImageFj = strServerIp+"/adtffj/"+strAd_Fj;
					msg.obj= returnBitMap(strImageFj,strAd_Fj);
					// returnBitMap gives null when the download fails or storage is not mounted,
					// so the ad simply stays blank.
					if (msg.obj!=null)
						mHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// With no ad file, the image view is collapsed to zero height instead of leaving empty
			// space.
			ViewGroup.LayoutParams para;
			para = imageViewAd.getLayoutParams();
			para.height = 0;
			imageViewAd.setLayoutParams(para);
		}
		
		// 添加点击事件
		imageViewAd.setOnClickListener(new View.OnClickListener(){
			// The reward attempt runs before navigating; a non-empty Ad_Url takes precedence over
			// the large-image view.
			public void onClick(View v) {
				payGold();
				if (!strAd_Url.equals("")){  //打开网址链接而不是广告
					Intent intent = new Intent();        
					intent.setData(Uri.parse(strAd_Url)); 
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);  					
				}else
					if (!strAd_Fjbig.equals("")){  //浏览大图
						new Thread() {
							public void run() {
								Message msg = new Message();
								msg.what = 9;
								// The large image is the "big"-prefixed version of Ad_Fj and is
								// cached under that prefixed name.
								String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj;
								msg.obj= returnBitMap(strImageFj,"big"+strAd_Fj);
								if (msg.obj!=null)
									mHandler.sendMessage(msg);
							}
						}.start();					
					
				}
			}
    	    
    	});
	

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		// 点击事件
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FktzActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);

		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
				// The clicked position is shifted down by one, so position 1 maps to listItem[0].
				// Positions at or past the list size are ignored.
				index = index - 1;
				if (index >= listItem.size()) { // 当最后一条记录时，
					System.out.println("found index>size error");
				} else {
					String strTitle = listItem.get(index).get("title").toString();
					String strRq = listItem.get(index).get("rq").toString();
					String strInfo = listItem.get(index).get("info").toString();
					String strManjz = listItem.get(index).get("manjz").toString();
					// Kept in fields so SetDeleteFlag and message 5 act on this row after the
					// detail screen returns.
					strId = listItem.get(index).get("id").toString();
					nCurrentRow = index;
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Title", strTitle);
					bundle.putString("Rq", strRq);
					bundle.putString("Info", strInfo);	
					bundle.putString("Manjz", strManjz);		
					intent.putExtras(bundle);
					intent.setClass(FktzActivity.this, BrowFktzActivity.class);
					// Request code 100 is matched in onActivityResult.
					startActivityForResult(intent, 100);
				}
			}
		});

		ListZl();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) { 
		// Only an OK result for request 100 marks the notice deleted; any other result leaves the
		// list unchanged.
		if (resultCode==RESULT_OK){
			switch(requestCode) {
			case 100:
				SetDeleteFlag();
				break;
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	

	/** 获取加载数据* */
	public void ListZl() {
		// The request carries plot, login and page index. The JSON reply gives iTotalPage,
		// iCurrentPage and an aaData array whose entries supply id, sfrb, info, rqzd and manjz.
		new Thread() {
			public void run() {
				try {
					// 从后台获取数据

					String baseUrl = strServerIp+"/fktzAction!MobileList.action?plotbh="
							+ strPlotBh
							+"&loginbh="
							+ strBh
							+ "&pageindex=" + Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					// 发送GET请求
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);

					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("sfrb").trim();
						String strMessage = jsonobject.getString("info").trim();
						String strAuthor = "通知日期:" + jsonobject.getString("rqzd").trim();
						String strManjz = jsonobject.getString("manjz").trim();
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("info", strMessage);
						map.put("rq", strAuthor);
						map.put("manjz", strManjz);
						
				    	// The icon depends only on whether manjz is non-empty.
				    	if (!strManjz.equals(""))
				    			map.put("logo", R.drawable.fktzlogoyjz);
				    	else
					    	    map.put("logo", R.drawable.fktzlogonjz);
						pageItems.add(map);
					}
					// The page number echoed by the server picks replace or append. For example,
					// load-more from page 2 requests 3; the reply says 3, so message 6 appends.
					if (nCurrentPage == 1)
						mHandler.obtainMessage(3, pageItems).sendToTarget();
					else
						mHandler.obtainMessage(6, pageItems).sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
					// Rolls the page back so the next load-more retries the same page. For
					// example, a failed request for page 3 resets to 2.
					if (nCurrentPage > 1) nCurrentPage=nCurrentPage-1;
					mHandler.sendEmptyMessage(4);
				}
			}
		}.start();

	}	
	
	/** 设置删除标记* */
	public void SetDeleteFlag() {
		new Thread() {
			public void run() {
				try {
					// The reply body is ignored; any request that completes without an exception
					// counts as success and sends message 5.
					String baseUrl = strServerIp+"/fktzAction!MobileSetDeleteFlag.action?id="
							+ strId;
					HttpGet httpGet = new HttpGet(baseUrl);
					// 发送GET请求
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
					mHandler.sendEmptyMessage(5);

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				}
			}
		}.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	
	
	/**
	 * 根据URL取图片,并缓存到SDCard
	 */
	public Uri returnBitMap(String url,String filename) {
		// Called from worker threads. Files are cached under wuyequan/adtffj on external storage,
		// and an existing file is returned without any network access.
		String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			File mars_file = new File(strDir+"/wuyequan/adtffj");
			if (! mars_file.exists() ){
				mars_file.mkdirs();
			}
			File file=new File(strDir+"/wuyequan/adtffj/"+filename);
			if (file.exists()){ //已经下载过了,直接读取文件
				return Uri.fromFile(file);
			}else{  //重新下载后再读取
		        URL myFileUrl = null;
		        HttpURLConnection conn = null;
		        InputStream is = null;
		        FileOutputStream fos = null;

		        try {
		            myFileUrl = new URL(url);
		            conn = (HttpURLConnection) myFileUrl.openConnection();
		            // The connect timeout is 5000 ms; read time is not limited here.
		            conn.setConnectTimeout(5000);
		            conn.setDoInput(true);
		            conn.connect();
		            
		        	// The download goes to a tmp-prefixed file and is renamed only after the whole
		        	// stream is written, so a cut-off transfer never appears under the final cache
		        	// name.
		        	File filetmp = new File(strDir+"/wuyequan/adtffj/tmp"+filename);

		            is = conn.getInputStream();
		            fos = new FileOutputStream(filetmp);
		            byte[] buffer = new byte[1024];
		            int len;
		            while((len=is.read(buffer))!=-1){
		               fos.write(buffer, 0, len);
		            }
		            is.close();
		            fos.close();
		            filetmp.renameTo(file);
		            return  Uri.fromFile(file);
		        } catch (IOException e) {
		            e.printStackTrace();
		            return  null;
		        } finally {
		            try { if (is != null) is.close(); } catch (IOException e) { }
		            try { if (fos != null) fos.close(); } catch (IOException e) { }
		            if (conn != null) conn.disconnect();
		        }
			}
		}else{
			// The toast is posted to the UI thread because this method runs on background threads.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FktzActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}
	}
	
	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the reply go through message 3, which replaces the list.
		nCurrentPage=1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// Stops at the last known page. For example, with nCurrentPage 3 and nTotalPage 3, no
		// request is made and the footer is released.
		if (nCurrentPage >= nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage=nCurrentPage+1;
		ListZl();
	}
	
	public void payGold(){
		final SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
	    // The preference key is the ad's Dgbh, and the value is the date it last paid out, or
	    // empty if it never did.
	    final String strPay = share.getString(strAd_Dgbh,"");  //获取现有数据表是否存在

	    String strDate = new JspCalendar().getDate();
	    
	    // Rule "2" pays only once per ad ever, and rule "3" once per ad per day. Any other value
	    // skips both checks and pays on every tap.
	    if ((strAdPayGoldRb.equals("2"))){//按广告供应商,只要判断有记录，则不再获取金币
	    	if (!strPay.equals("")) 
	    		return;
	    }else{
	    	if (strAdPayGoldRb.equals("3")){ //按广告供应商每天,只要判断日期，则不再获取金币
	    		if (strPay.equals(strDate))
	    			return;
	    	} 
	    }
	    // The date is stored before the request is sent, so repeated taps while the request is
	    // pending are already blocked.
	    SharedPreferences.Editor editor = share.edit();//获取编辑器
	    editor.putString(strAd_Dgbh,strDate);
	    editor.commit();//提交修改
	    
		new Thread() {
			public void run() {
				try {
					String strDgbh = strAd_Dgbh;
					String baseUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
					HttpGet httpGet = new HttpGet(baseUrl);
					// 发送GET请求
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					// The reply body is parsed as the gold amount; a toast is shown only for a
					// positive amount.
					nPayGold = Integer.parseInt(resultString);
					if (nPayGold > 0)
						mHandler.sendEmptyMessage(8);
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the previous value is restored, possibly empty, so a later tap
					// can try again.
					share.edit().putString(strAd_Dgbh,strPay).commit();
				}
			}
		}.start();		
	}
	
}
