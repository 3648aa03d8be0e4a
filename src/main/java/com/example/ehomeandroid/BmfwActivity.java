/*
 * Shows a paged, pull-to-refresh XListView of entries (title, message, rq, address, rqzd) for
 * myApp's plot, loaded as JSON from the server, above an optional ad image. Worker threads do all
 * HTTP and file I/O and report back through mHandler, whose message codes update listItem, the
 * adapter and the list's refresh state on the UI thread. nCurrentPage and nTotalPage are shared by
 * ListZl, onRefresh and onLoadMore: page 1 replaces the rows and later pages are appended. Tapping
 * the ad calls payGold and then opens Ad_Url or a larger downloaded image, and tapping a row opens
 * BrowBmfwActivity with that row's fields.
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

/********************************************************************************
 * 主界面模块更多listView
 ********************************************************************************/
public class BmfwActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Created in onCreate before any worker thread starts. Every thread in this class posts its
	 * results here, so views and listItem are only touched on the UI thread.
	 */
	private Handler mHandler;
	String strMkmc; //模块名称
	MyApplication myApp;
	/**
	 * Backing list of the SimpleAdapter, which binds the keys title, rq, address, message and rqzd
	 * to the item views. Rows also carry id, rq1 and address1, which are not shown but rq1 and
	 * address1 are passed on when a row is tapped. The list is changed only inside mHandler.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	Dialog waitDialog;
	
	String strImageURI;
	String strAd_Fj;
	String strAd_Url;
	String strAd_Fjbig;

	/**
	 * One-based. It is set to 1 in onCreate and onRefresh, raised by onLoadMore, and then
	 * overwritten by the iCurrentPage the server returns.
	 */
	int nCurrentPage; // 当前列表第几页
	/**
	 * Taken from the server's iTotalPage. onLoadMore stops requesting once nCurrentPage reaches
	 * it.
	 */
	int nTotalPage; // 总共有多少页
	/**
	 * Written by the payGold thread and read by message 8 to build the coin toast.
	 */
	int nPayGold; // 返回金币数

	int nScreenWidth;
	int nScreenHeight;
	/**
	 * Also the SharedPreferences key under which payGold records when this ad last paid out.
	 */
	String strAd_Dgbh; // 第三方广告

	TextView textTitle;
    XListView listViewZl;  //资料信息
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bmfw);
		// Lifts the StrictMode thread policy on API levels above 13, so disk or network access on
		// this thread is not rejected by the policy.
		if (Build.VERSION.SDK_INT > 13) { // 4.0以上系统
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myApp = (MyApplication) getApplication();
		
		Bundle bunde = this.getIntent().getExtras();
   		// The starting Intent must carry extras. Ad_Fj, Ad_Url and Ad_Fjbig are later compared
   		// with equals(""), so they must be non-null, with an empty string meaning absent.
   		strMkmc = bunde.getString("Mkmc");
   		nCurrentPage = 1;
   		
		textTitle = (TextView) findViewById(R.id.textTitle);
	    textTitle.setText(bunde.getString("Mkmc"));
	  
	   //通知栏信息
	   listItemAdapter = new SimpleAdapter(this, listItem,//listItem数据源
				R.layout.itembmfw, //listItem的XML实现
				//动态数据与ImageItem对应子项
				new String[] {"title", "rq","address", "message","rqzd"}, 
				//ImageItem的XML文件里面的TextView ID
				new int[] {R.id.textViewItemTitle,R.id.textViewItemRq, R.id.textViewItemAddress, R.id.textViewItemMessage,R.id.textViewItemRqzd}
			);  
	   
	   //获得分辨率参数，用于修改广告图片
	   DisplayMetrics dm = new DisplayMetrics();       
        getWindowManager().getDefaultDisplay().getMetrics(dm);    
        nScreenWidth = dm.widthPixels; 			//屏幕宽度
        nScreenHeight = dm.heightPixels;		//屏幕高度
   
	   strAd_Fj = bunde.getString("Ad_Fj"); //广告附件
	   strAd_Url = bunde.getString("Ad_Url"); //广告网址
	   strAd_Dgbh = bunde.getString("Ad_Dgbh"); //第三方广告
	   strAd_Fjbig = bunde.getString("Ad_Fjbig");  //第三方广告图片
	    nPayGold = 0;
    
	   final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
	   
	   mHandler = new Handler(){ 
		       @Override 
		       public void handleMessage(Message msg) { 
		    	   // Message codes: 1 means the ad image is ready, 3 the first page is loaded, 5 a
		    	   // further page is loaded, 4 a load failed, 8 coins were awarded, and 9 the
		    	   // large ad image is ready.
		    	   switch(msg.what){
			    	case 1:
			    		// msg.obj is the Uri returned by returnBitMap, rebuilt here from its
			    		// string form.
			    		imageViewAd.setImageURI((Uri) Uri.parse(msg.obj.toString()));
			    		break;
			    	case 3:
			    		if(waitDialog!=null){
  					    	waitDialog.cancel();	//注销等待框
			    		}
  					    // Page 1 replaces all rows, so a pull-to-refresh does not duplicate
  					    // entries already shown.
  					    listItem.clear();	//清空旧数据
  					    listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);	//加载分页数据数据
  					    listItemAdapter.notifyDataSetChanged();//告知在listview中的数据发生变化，需要更新
  					    listViewZl.stopRefresh(); //停止刷新
  					    listViewZl.setRefreshTime(new JspCalendar().getDateTime());  //设置刷新时间
			    		break;
			    	case 5:  //加载分页数据
			    		if(waitDialog!=null){
  					    	waitDialog.cancel();	//注销等待框
			    		}
			    		// Later pages are appended after the rows already shown, which keeps
			    		// earlier pages visible.
			    		listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);	//加载分页数据数据
  					    listItemAdapter.notifyDataSetChanged();//告知在listview中的数据发生变化，需要更新
  					    listViewZl.stopLoadMore();
			    		break ;
			    	case 4:   //数据读取失败
			    		if(waitDialog!=null){
  					    	waitDialog.cancel();	//注销等待框
			    		}
			    		Toast.makeText(BmfwActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
			    		// A failure can come from either a refresh or a load-more, so both
			    		// indicators are stopped.
			    		listViewZl.stopRefresh(); //停止刷新
  					    listViewZl.stopLoadMore();  //停止刷新
			    		break ;
			    	case 8:			//显示Toast广告
			    		Toast toast=new Toast(getApplicationContext());
			    		LayoutInflater inflater = BmfwActivity.this.getLayoutInflater();
    					View layout = inflater.inflate(R.layout.ehometoast,null);
    					ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
    					image.setImageResource(R.drawable.gold);
    					TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
    					// nPayGold is the count the server returned; this message is sent only
    					// when that count is above zero.
    					txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
    					toast.setDuration(Toast.LENGTH_SHORT);
    					toast.setView(layout);
    					toast.show();
    					break;
			    	case 9:			//显示大图广告
			    		// msg.obj is the local file Uri of the large image, passed as a string to
			    		// BrowPhotoActivity.
			    		strImageURI = msg.obj.toString();
   					    Intent intent = new Intent();
    					Bundle bunde = new Bundle();
    					bunde.putString("ImageURI", strImageURI);
    					intent.putExtras(bunde);
    					intent.setClass(BmfwActivity.this, BrowPhotoActivity.class);
    					startActivity(intent);
			    		break;
			    	}
		    	   
			       super.handleMessage(msg);
		           } 
		       }; 
		  //加载程序内置广告
		  if(!strAd_Fj.equals("")){		//如果广告附件存在,用广告附件的名称来保证广告图片的不同
			    //多线程要在HANDLE()方法之后
		       new Thread() { 						//匿名线程
			       @Override 
			       public void run() { 
			           Message msg = new Message(); 
			           msg.what = 1; 
			           // The image is cached on external storage under the name strAd_Fj. If
			           // returnBitMap gives null (storage not mounted or download failed), nothing
			           // is posted and the view is left as it is.
			           String strImageFj = myApp.getServerIp() + "/adtffj/" + strAd_Fj; //广告图片附件地址
			           msg.obj = returnBitMap(strImageFj, strAd_Fj); 			//下载图片并返回图片URl
			           if(msg.obj != null){
			        	   mHandler.sendMessage(msg); 
			           }
			       	} 
			         }.start();
		   }else{
			   // With no ad attachment, the image view is collapsed to zero height so no empty
			   // area is left above the list.
			   ViewGroup.LayoutParams params = imageViewAd.getLayoutParams(); //获取图片文件高度
		       params.height = 0;					//设置文件高度为0
		       imageViewAd.setLayoutParams(params);
		   }
		   
		  //点击广告图片
		  imageViewAd.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Coins are requested before either navigation branch, so every tap on the ad
					// goes through payGold's pay rule.
					payGold();		//加载金币
					//图片点击连接到网址
	   				if(!strAd_Url.equals("")){ 
	   					// An ad URL takes precedence over the large image and is opened with
	   					// ACTION_VIEW.
	   					Intent intent = new Intent(); 
				        intent.setData(Uri.parse(strAd_Url));//Url
				        intent.setAction(Intent.ACTION_VIEW); 
				        startActivity(intent);
	   				}else{			//显示大图片
	   					if(!strAd_Fjbig.equals("")){ 
	   				       new Thread() { 
	   						       @Override 
	   						       public void run() { 
	   						           Message msg = new Message(); 
	   						           msg.what = 9; 
	   						           // The large image is fetched from /adtffj/big followed by
	   						           // strAd_Fj and cached as "big" plus that name. For example,
	   						           // Ad_Fj "a.jpg" gives the server path /adtffj/biga.jpg and
	   						           // the local file biga.jpg, kept apart from the small a.jpg.
	   						           String strImageFj = myApp.getServerIp() + "/adtffj/big" + strAd_Fj; 
	   						           msg.obj = returnBitMap(strImageFj, "big" + strAd_Fj); 
	   						           if(msg.obj != null){
	   						        	   mHandler.sendMessage(msg); 
	   						           }
	   						       	} 
	   						         }.start();
	   			      }
	   				}
				}
					  });
		//点击退出
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}		  
		});
	   
	   listViewZl = (XListView)findViewById(R.id.listViewZl);
	   listViewZl.setPullLoadEnable(true);
	   listViewZl.setPullRefreshEnable(true);
	   listViewZl.setXListViewListener(this);
	   listViewZl.setAdapter(listItemAdapter);
	   //点击明细事件
	   listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				// Position 0 is the XListView header, so row n of listItem sits at position n+1.
  				// For example, tapping position 3 reads listItem index 2.
  				int index=position - 1; //列表头占第一个位置
  				// Positions past the data, such as the footer row, give an index at or beyond the
  				// list size and are ignored.
  				if (index>= listItem.size()) {
  					System.out.println("found index>size error");
  					return;
  				}else{
  					String strTitle = listItem.get(index).get("title").toString();
  					String strMessage = listItem.get(index).get("message").toString();
  				    Intent intent = new Intent();
   					Bundle bunde = new Bundle();
   					bunde.putString("Mkmc", strMkmc);
   					bunde.putString("Title", strTitle);
   					// The raw rq1 and address1 values are passed rather than the labelled rq and
   					// address shown in the list, while Rqzd keeps its label.
   					bunde.putString("Rq", listItem.get(index).get("rq1").toString());
   					bunde.putString("Message", strMessage);
   					bunde.putString("Address", listItem.get(index).get("address1").toString());
   					bunde.putString("Rqzd", listItem.get(index).get("rqzd").toString());
   					intent.putExtras(bunde);
   					intent.setClass(BmfwActivity.this, BrowBmfwActivity.class);
   					startActivity(intent);
  				}
		    }  
		});
	   // The initial load uses nCurrentPage 1, so its result normally arrives as message 3.
	   ListZl();  //加载
	}
	
	//读取数据单据
	public void ListZl(){
		new Thread() { 
		       @Override 
		       public void run() { 
		    	try{
		    	    // nCurrentPage is read when the thread runs, so callers set it before calling
		    	    // ListZl.
		    	    String baseUrl=myApp.getServerIp() + "/bmfwAction!MobileList.action?plotbh=" + myApp.getPlotBh()
		    	    		+ "&pageindex=" + Integer.toString(nCurrentPage);
	             	HttpGet httpGet = new HttpGet(baseUrl);
	             	HttpClient httpClient = new DefaultHttpClient();
	             	HttpResponse httpResponse = httpClient.execute(httpGet);
	             	String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	             	httpClient.getConnectionManager().shutdown();
	             	JSONObject jsonobjectTest = new JSONObject(resultString);
				    // The server's paging values replace the local ones, so nCurrentPage follows
				    // whatever page the server actually returned.
				    nTotalPage = jsonobjectTest.getInt("iTotalPage");
			  	    nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
				    JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
				    // Rows are built off the UI thread in a fresh list and handed over through the
				    // message, so listItem itself is not touched here.
				    ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();	//清空旧数据
				    for(int i=0;i < jsonArray.length();i++){
				    	JSONObject jsonobject = jsonArray.getJSONObject(i);
				    	String strId = Integer.toString(jsonobject.getInt("id"));
				    	String strTitle = jsonobject.getString("title");
				    	String strMessage = jsonobject.getString("info");
						HashMap<String, Object> map = new HashMap<String, Object>();
				    	map.put("id",strId);
				    	map.put("title",strTitle);
				    	map.put("message",strMessage);
						// rq, address and rqzd are stored with display labels for the list, while
						// rq1 and address1 hold the raw text.
						map.put("rq","时间:" + jsonobject.getString("rq"));
						map.put("address","地点:" + jsonobject.getString("address"));
						map.put("rq1",jsonobject.getString("rq"));
						map.put("address1",jsonobject.getString("address"));
						map.put("rqzd","发布日期:" + jsonobject.getString("rqzd"));
						pageItems.add(map);
				    }
                    // Whether rows replace or append is decided by the page number the server
                    // reports.
                    if(nCurrentPage==1){    //如果是第一页数据，应该清空原有数据
				    	mHandler.obtainMessage(3, pageItems).sendToTarget(); 
				    }else{    //其余只在页尾显示
				    	mHandler.obtainMessage(5, pageItems).sendToTarget(); 
				    }
                   }catch(Exception e){
                	  e.printStackTrace();
                	  // Undoes onLoadMore's increment so the next load-more retries the same page.
                	  // For example, at page 2 a load-more sets 3, the request fails, and
                	  // nCurrentPage goes back to 2.
                	  if(nCurrentPage > 1) nCurrentPage--;
                	  mHandler.sendEmptyMessage(4); 
            	}
		       	} 
		         }.start();
	    }
	
	//ActionBar加载菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//返回下载附件或网络图片的绝对路径  SD目录/wuyequan/adtffj
	public Uri returnBitMap(String url, String filename){
			// Stays null, and is returned as null, when external storage is not mounted or the
			// download throws an IOException.
			Uri uri = null;
			String strDir = Environment.getExternalStorageDirectory().getPath(); //SD全路径   
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	               //目录不存在则创建
		           File mars_file=new File(strDir + "/wuyequan/adtffj");
		           if(!mars_file.exists()){
		        	   mars_file.mkdirs();
		           }
		           File file = new File(strDir + "/wuyequan/adtffj/" + filename);
	               // An existing file is reused without contacting the server, so filename acts as
	               // the cache key.
	               if(file.exists()){    //如果文件已经存在获得文件信息
	            	   uri = Uri.fromFile(file);   
	               }else{  //进行文件下载
		        	     HttpURLConnection conn = null;
		        	     InputStream is = null;
		        	     FileOutputStream fos = null;
		        	     try {    
		        	         URL myFileUrl = new URL(url);    
		        	         conn = (HttpURLConnection) myFileUrl.openConnection();  
		        	         // Only the connect step has the 5000 ms timeout.
		        	         conn.setConnectTimeout(5000);
		        	         conn.setDoInput(true);
		        	         conn.connect();
		        	         //先下载到临时文件，完成后再改名
		        	         File filetmp = new File(strDir + "/wuyequan/adtffj/tmp" + filename);
		        	         is = conn.getInputStream();
		        	         // Bytes go to a tmp-prefixed file first, so a download cut short
		        	         // never leaves a file under the final name that the exists() check
		        	         // would treat as cached.
		        	         fos = new FileOutputStream(filetmp);
		                     byte [] buffer =new byte [1024];
		                     int len;
		                     while((len=is.read(buffer))!=-1){
		                         fos.write(buffer,0,len);
		                     }
		                     is.close();
		                     fos.close();
		                     filetmp.renameTo(file);
		                     return	uri = Uri.fromFile(file);  //返回文件路径
		        	     } catch (IOException e) {    
		        	         e.printStackTrace();
		        	     } finally {
		        	         try { if (is != null) is.close(); } catch (IOException e) { }
		        	         try { if (fos != null) fos.close(); } catch (IOException e) { }
		        	         if (conn != null) conn.disconnect();
		        	     }
				   }
		        }else {
		           // This method runs on worker threads, so the toast is posted to the UI thread.
		           runOnUiThread(new Runnable() {
		               @Override
		               public void run() {
		                   Toast.makeText(BmfwActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		               }
		           });
		          }
		        return uri;
		       }

	@Override
	public void onRefresh() {
		// Pull-to-refresh always restarts from page 1, which makes the handler replace the whole
		// list.
		nCurrentPage = 1;
		ListZl();
	}
	
	@Override
	public void onLoadMore() {
		// No request is made once the last page is shown. For example, with nTotalPage 3 and
		// nCurrentPage 3, the footer just stops loading.
		if(nCurrentPage >= nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage = nCurrentPage + 1; //跳至下一页
		ListZl();
	}
	
	public void payGold(){
   	  //判断是否已经给过金币
 		final SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
 		// The stored value is the date string of this ad's last payout, or empty if it has never
 		// paid.
 		final String strPay = share.getString(strAd_Dgbh, "");
 		// Pay rule from getAdPayGoldRb: "2" pays only while nothing is stored, "3" pays when the
 		// stored date differs from today's, and any other value always pays. For example, with "3"
 		// and a payout already stored today, the block is skipped.
 		String strDate = new JspCalendar().getDate(); //获取当前系统时间
 		//"2": 只给一次金币; "3": 每天给一次金币; 其余每次都给
 		if(myApp.getAdPayGoldRb().equals("2") ? strPay.equals("")
 		  : (!myApp.getAdPayGoldRb().equals("3") || !strPay.equals(strDate))){
 		  SharedPreferences.Editor editor = share.edit(); //加载金币
 		  // Today's date is stored before the server call, so quick repeated taps do not each pass
 		  // the once or daily check; the catch block rolls it back on failure.
 		  editor.putString(strAd_Dgbh, strDate);
 		  editor.commit();
 		  //更新广告金币
 		  new Thread() { 
 			   public void run() { 
 				   try{
 				        String strDgbh = strAd_Dgbh; //第三方广告单据编号
 				    	String baseUrl=myApp.getServerIp() + "/houseAction!MobilePayGold.action?dgbh=" + strDgbh 
 				    			             + "&plotbh=" + myApp.getPlotBh() + "&loginbh=" + myApp.getLoginBh();
	             	    HttpGet httpGet = new HttpGet(baseUrl);
	             	    HttpClient httpClient = new DefaultHttpClient();
	             	    HttpResponse httpResponse = httpClient.execute(httpGet);
	             	    String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	             	    httpClient.getConnectionManager().shutdown();
                        // The response body must be a plain integer; anything else throws and goes
                        // to the catch block.
                        nPayGold = Integer.parseInt(resultString);
                        if(nPayGold > 0){
                        	  mHandler.sendEmptyMessage(8); //返回金币提示
                        }
				   }catch(Exception e){
					   e.printStackTrace();
					   // On any failure the previous value strPay is restored, so the ad can pay
					   // out again on the next tap.
					   share.edit().putString(strAd_Dgbh, strPay).commit();
				   }
 			  } 
 		 }.start();
 		}
	}

}
