/*
 * Shows a paged list of community events for the user's plot, with an optional advertisement
 * banner above it that can open a link or a large image and may reward gold coins when clicked.
 * Background threads do all HTTP and file work and report back through mHandler, whose message
 * codes decide whether the list is replaced, extended, or an error or reward toast is shown. The
 * page counters nCurrentPage and nTotalPage are shared between the refresh and load-more
 * callbacks, the fetch thread and the handler. listItem is changed only inside the handler.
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
 * Pull-to-refresh and load-more gestures on the XListView call onRefresh and onLoadMore through
 * the listener interface this class implements.
 */
public class SqhdActivity extends Activity implements XListView.IXListViewListener
{
	TextView textTitle;
	
	XListView listViewZl;
	SimpleAdapter listItemAdapter;
	/**
	 * This list backs the adapter, so it is only mutated on the UI thread in handler cases 3 and
	 * 5. Each map also carries extra keys that the item click handler reads.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
	String strServerIp,strPlotBh,strBh,strMkmc,strAd_Fj,strAd_Url;
	String strAd_Dgbh,strAd_Fjbig;
	String strImageURI,strAdPayGoldRb;
	/**
	 * nCurrentPage is 1-based. onLoadMore advances it before a request, a successful response
	 * overwrites it with the server's iCurrentPage, and a failure rolls it back.
	 */
	int nCurrentPage,nTotalPage,nPayGold;
	
	Dialog waitDialog;
	String strSqjgBh;
	
	int nScreenWidth,nScreenHeight;
	MyApplication myApp;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sqhd);
		
		// On API 14 and above, this relaxes the thread policy to permit all operations on this
		// thread.
		if (Build.VERSION.SDK_INT >= 14)
		{  
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
			StrictMode.setThreadPolicy(policy); 
		}
		
		myApp = (MyApplication)this.getApplication();
		
		Bundle bundle=this.getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strSqjgBh=myApp.getSqjgBh();
		strAdPayGoldRb=myApp.getAdPayGoldRb();
		
		// The launching intent must carry extras. Ad_Fj, Ad_Url and Ad_Fjbig must be non-null,
		// because equals is later called on them.
		strMkmc=bundle.getString("Mkmc");
		nCurrentPage=1;
		
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		// Binds five map keys to the five text views of each row. Rows are looked up by key, so
		// any map missing a key leaves that view empty.
		listItemAdapter = new SimpleAdapter(this,listItem,
				R.layout.itemsqhd,
				new String[] {"title","rq","address","message","author"},
				new int[] {R.id.textViewItemTitle,R.id.textViewItemRq,R.id.textViewItemAddress,R.id.textViewItemMessage,R.id.textViewItemAuthor}
		);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth=dm.widthPixels;
		nScreenHeight=dm.heightPixels;
		
		strAd_Fj=bundle.getString("Ad_Fj");
		strAd_Url=bundle.getString("Ad_Url");
		strAd_Dgbh=bundle.getString("Ad_Dgbh");
		strAd_Fjbig=bundle.getString("Ad_Fjbig");
		
		nPayGold=0;
		
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		// The handler is created on the main thread, so every case below runs on the UI thread and
		// may touch views and listItem.
		mHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1://加载图片
					// The banner's cached local URI is kept in strImageURI as well as shown.
					strImageURI=msg.obj.toString();
					imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					break;
				case 3://提示更新----------------------------------------------------------------------
					if(waitDialog!=null)waitDialog.cancel();
					// Case 3 is only sent for page 1, so the whole list is replaced rather than
					// appended to.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 4://数据列表出错----------------------------------------------------------------------
					if(waitDialog!=null)waitDialog.cancel();
					Toast.makeText(SqhdActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
					// This undoes the increment made in onLoadMore, so the next load-more asks for
					// the same page again. Page 1 is never decremented below 1.
					if(nCurrentPage>1)nCurrentPage=nCurrentPage-1;
					listViewZl.stopRefresh();//停止刷新
					listViewZl.stopLoadMore();//停止加载
					break;
				case 5://加载更多----------------------------------------------------------------------
					if(waitDialog!=null)waitDialog.cancel();
					// Case 5 appends a later page to the rows already shown.
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();//停止加载
					break;
				case 8://金币提示																			 
					Toast toast = new Toast(getApplicationContext());
					View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);
					ImageView toastimg = (ImageView)layout.findViewById(R.id.imageLogo); 
					toastimg.setImageResource(R.drawable.gold);
					TextView txtMsg = (TextView)layout.findViewById(R.id.textViewItemMessage);
					// nPayGold was written by the payGold thread just before it sent message 8.
					txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					break;
				case 9://显示大图----------------------------------------------------------------------
					// The large image's local cache URI, not its server URL, is passed to
					// BrowPhotoActivity.
					strImageURI=msg.obj.toString();
					Intent intent1 = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh",strPlotBh);
					bundle.putString("ImageURI", strImageURI);
					intent1.putExtras(bundle);
					intent1.setClass(SqhdActivity.this, BrowPhotoActivity.class);
					SqhdActivity.this.startActivity(intent1);
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// With no banner file, the banner view is collapsed to zero height instead of being
		// loaded.
		if(!strAd_Fj.equals(""))
		{
			//加载广告位图片
			new Thread(){
				@Override
				public void run(){
					Message msg = new Message();
					
					msg.what = 1;
					// For Ad_Fj "a.jpg", the URL is the server address followed by /adtffj/a.jpg,
					// and the file is cached locally as a.jpg.
					String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;
					msg.obj = returnBitMap(strImageFj,strAd_Fj);
					// A null result, from no SD card or a failed download, sends nothing and
					// leaves the banner unchanged.
					if(msg.obj!=null)mHandler.sendMessage(msg);
				}
			}.start();
		}else{
			ViewGroup.LayoutParams para;
			para = imageViewAd.getLayoutParams();
	        para.height = 0;
	        imageViewAd.setLayoutParams(para);
		}
		
		imageViewAd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Gold is checked on every click, before and independent of which navigation
				// branch runs.
				payGold();
				// An ad URL takes precedence over the large image; if both are empty, the click
				// only triggers payGold.
				if(!strAd_Url.equals(""))
				{
					Intent intent = new Intent();        
				    intent.setData(Uri.parse(strAd_Url));    
				    intent.setAction("android.intent.action.VIEW");    
				    startActivity(intent); 
				}else if(!strAd_Fjbig.equals("")){//大图
					new Thread(){
						@Override
						public void run(){
							Message msg = new Message();
				
							msg.what = 9;
							// The large image uses a "big" prefix on the banner file name, so
							// "a.jpg" becomes "biga.jpg" both on the server and in the cache.
							String strImageFj=strServerIp+"/adtffj/"+"big"+strAd_Fj;
							msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);
							if(msg.obj!=null)mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		
		// 获取关闭按钮的响应，关闭当前窗口
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3)
			{
				// List positions are offset by one, so position 1 maps to listItem index 0.
				// Positions past the end of the list only print a message.
				int nIndex=(int)(arg2-1);
				
				if(nIndex >= listItem.size())
				{
					System.out.println("found index>size error");
				} 
				else
				{
					String strTitle=listItem.get(nIndex).get("title").toString();
					String strMessage=listItem.get(nIndex).get("message").toString();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Title", strTitle);
					// The detail screen receives the unlabelled rq1 and address1 values and the
					// trimmed fbdw, not the "时间:"/"地点:" display strings.
					bundle.putString("Rq", listItem.get(nIndex).get("rq1").toString());
					bundle.putString("Message",strMessage);
					bundle.putString("Address",listItem.get(nIndex).get("address1").toString());
					bundle.putString("Rqzd",listItem.get(nIndex).get("rqzd").toString());
					bundle.putString("Sqhd_bh",listItem.get(nIndex).get("bh").toString());
					bundle.putString("Fbdw",listItem.get(nIndex).get("fbdw").toString());
					intent.putExtras(bundle);
					intent.setClass(SqhdActivity.this, BrowSqhdActivity.class);
					SqhdActivity.this.startActivity(intent);
				}
			}
		}); 
		ListZl();
	}
	
	/**
	 * Requests page nCurrentPage for the plot and parses iTotalPage, iCurrentPage and the aaData
	 * rows into display maps. Any exception, including a missing JSON key in any row, discards the
	 * whole page and sends message 4.
	 */
	public void ListZl()
	{
		new Thread(){
			@Override
			public void run(){
				try
				{
					String baseUrl = strServerIp + "/sqhdAction!MobileList.action?plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString); 
					nTotalPage=jsonobjectTest.getInt("iTotalPage");
					nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					// Rows are built in a separate list and handed to the handler, so listItem
					// itself is never touched off the UI thread.
					ArrayList<HashMap<String, Object>> pageItems=new ArrayList<HashMap<String, Object>>();
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("title");
						String strMessage = jsonobject.getString("info");
						// For fbdw "Office", this gives "<Office>  " followed by the rqzd value.
						String strAuthor = "<" + jsonobject.getString("fbdw") + ">  " + jsonobject.getString("rqzd");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("rq", "时间:" + jsonobject.getString("rq"));
						map.put("address", "地点:" + jsonobject.getString("address"));
						map.put("rq1", jsonobject.getString("rq"));
						map.put("address1", jsonobject.getString("address"));
						map.put("rqzd", "发布日期:" + jsonobject.getString("rqzd"));
						map.put("bh", jsonobject.getString("bh").trim());
						map.put("author", strAuthor);
						map.put("fbdw",jsonobject.getString("fbdw").trim());
						pageItems.add(map);
					}
					// The branch follows the page number the server reports, not the one
					// requested.
					if(nCurrentPage==1)
					{
						mHandler.obtainMessage(3, pageItems).sendToTarget();    //提示完成
					}else{
						mHandler.obtainMessage(5, pageItems).sendToTarget();    //提示完成
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);    ///列表出错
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
	
	/**获取网落图片资源，缓存到SD卡后返回本地文件的Uri，失败返回null
	 */
	public Uri returnBitMap(String url,String filename) 
	{
		// A file already cached under the given name is returned at once without any network
		// access.
		String strDir=Environment.getExternalStorageDirectory().getPath();
		URL myFileUrl = null;
		HttpURLConnection conn = null;
		Uri uri = null;
		File file;
		
		// ----------sd卡
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mars_file = new File(strDir + "/wuyequan/adtffj"); // 缓存目录
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}
			file = new File(strDir + "/wuyequan/adtffj/"+filename);
			if (file.exists()) {
				uri = Uri.fromFile(file);
				return uri;
			}
		} else {
			// 可能在后台线程调用，提示需在UI线程显示
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(SqhdActivity.this,"请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			// Without mounted external storage, a toast is posted to the UI thread because this
			// may run on a worker thread, and null is returned.
			return null;
		}

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			// Only connecting is limited to 5 seconds; reading the body has no timeout set here.
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			
			// The download goes to a "tmp"-prefixed file and is renamed only after the copy
			// completes, so the cache check above never finds a partial download under the final
			// name.
			File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"+filename);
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
			uri = Uri.fromFile(file);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// These closes and the disconnect run on both the success and the failure path.
			try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
			try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
			if (conn != null) conn.disconnect();
		}
		// Still null if an IOException occurred before the rename.
		return uri;

	}

	/**
	 * Assigned in onCreate before any worker thread is started, so the threads can post to it.
	 */
	private Handler mHandler;

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the response arrive as message 3, which replaces the list.
		nCurrentPage=1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// On the last page, for example nCurrentPage 3 of nTotalPage 3, the footer spinner is
		// stopped without a request.
		if(nCurrentPage>=nTotalPage)
		{
			listViewZl.stopLoadMore();
			return;
		}
		// Advanced before the request; handler case 4 moves it back if the fetch fails.
		nCurrentPage=nCurrentPage+1;
		ListZl();
	}
	
	/**
	 * Decides whether this ad click earns gold, using a SharedPreferences entry keyed by the ad's
	 * Dgbh that holds the date of the last payment.
	 */
	public void payGold()//检测赠送金币
	{
		final SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
		final String strPay=share.getString(strAd_Dgbh, "");
		boolean blnPay=false;
		String strDate=(new JspCalendar()).getDate();
		// Mode "2" pays only when no date was ever stored, mode "3" pays when the stored date
		// differs from today, and any other value pays on every click.
		if(strAdPayGoldRb.equals("2"))//仅一次
		{
			if(strPay.equals(""))blnPay=true;
		}else if(strAdPayGoldRb.equals("3"))//每天一次
		{
			if(!strPay.equals(strDate))blnPay=true;
		}else{//每次点击
			blnPay=true;
		}
		
		if(blnPay)
		{
			// Today's date is stored before the request, so quick repeat clicks do not request
			// again. The previous value is restored on failure.
			SharedPreferences.Editor editor = share.edit();
			editor.putString(strAd_Dgbh, strDate);
			editor.commit();
			
			new Thread(){
				@Override
				public void run(){
					try
					{
						String strDgbh=strAd_Dgbh;
						String baseUrl = strServerIp + "/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						// The response body must be a plain integer. A non-numeric body throws and
						// restores the record, and only a positive amount shows the toast.
						nPayGold=Integer.parseInt(resultString); 
						if(nPayGold>0)mHandler.sendEmptyMessage(8);    //支付金币成功
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// Restores the earlier value, either empty or an older date, so a later
						// click can try again.
						share.edit().putString(strAd_Dgbh, strPay).commit();
					}
				}
			}.start();
		}
	}
}
