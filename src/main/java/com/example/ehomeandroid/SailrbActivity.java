/*
 * Shows the list entries of one seller, fetched from the server as JSON, together with an optional
 * advertising image, and opens SailwzActivity for a tapped entry or a typed search term. Worker
 * threads do every network and file step and report back through mHandler with a numbered message,
 * so only the main thread touches views. Message 3 binds listItem to the list and 4 reports a
 * failed load; 1 shows the downloaded ad image, 9 opens it large, and 8 shows the coins won. The
 * fields listItem and nPayGold are written on worker threads and read in the handler.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
 * Acts as the pull-to-refresh listener of its own XListView, so onRefresh and onLoadMore page
 * through the same loader ListZl.
 */
public class SailrbActivity extends Activity  implements XListView.IXListViewListener{
	
	//定义变量
	XListView listViewZl;//列表控件
	/**
	 * Created in onCreate before any worker thread starts, because every thread posts its result
	 * here.
	 */
	private Handler mHandler;//线程消息
	/**
	 * Each row map holds "id" and "title" strings; only "title" is bound to a view or read on a
	 * click.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();//定义一个动态数组,用在ListView上显示内容
	MyApplication myApp;//App公共变量类
	String strServerIp,strBh,strPlotBh,strAdPayGoldRb,strUnit,strBuilding,strSellerBh,strSellerMc,strImageURI;//服务器IP、本机编号等
	TextView textTitle; //标题
	/**
	 * nCurrentPage starts at 1; nTotalPage is only read by onLoadMore.
	 */
	int nCurrentPage,nTotalPage,nScreenWidth,nScreenHeight;//当前页、总页数和屏幕尺寸
	Dialog waitDialog;//等待对话框
	/**
	 * The ad attachment name, web address, order key and large-image name; each starts as an empty
	 * string, which the click handler treats as "not set".
	 */
	String strAd_Fj,strAd_Url,strAd_Dgbh,strAd_Fjbig;
	/**
	 * Coin count parsed from the server reply in payGold, then read by message 8.
	 */
	int nPayGold;

	
	/**
	 * Reads the seller from the intent extras, which must carry "SellerBh" and "SellerMc" or the
	 * bundle calls fail. It then wires the handler, ad image, buttons and list, and starts the
	 * first load last so that listViewZl is already found when message 3 arrives.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sailrb);
		//允许在主线程中进行网络访问
		if (android.os.Build.VERSION.SDK_INT > 13) {
			// On API levels above 13 the default policy throws on network access from the main
			// thread; permitAll lifts that check for this thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//接收传递过来的字符串
		myApp = (MyApplication)getApplication();  
		Bundle bundle = getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		strSellerBh = bundle.getString("SellerBh");
		strSellerMc= bundle.getString("SellerMc");
		nCurrentPage=1; //当前页
		
		textTitle = (TextView)findViewById(R.id.textTitle); //标题
		textTitle.setText(strSellerMc);  
		
		//取设备屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth=dm.widthPixels;  //屏幕宽度
		nScreenHeight=dm.heightPixels;  //屏幕高度
		
		strAd_Fj="";strAd_Url="";strAd_Dgbh="";strAd_Fjbig=""; nPayGold=0;
		//广告部分
		final ImageView imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				// Message codes: 1 and 9 carry a file Uri in msg.obj, 8 uses nPayGold, and 3 and 4
				// end a list load.
				switch(msg.what){
					case 1:
						//网络图片
						strImageURI=msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
						break;
					case 9:
						//网络大图片
						strImageURI=msg.obj.toString();
						// Hands the locally cached image to BrowPhotoActivity through the
						// "ImageURI" extra, along with the server and plot.
						Intent intent=new Intent(); 
						Bundle bundle=new Bundle(); 
						//往Bundle中添值
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
						bundle.putString("ImageURI",strImageURI);
						//将Bundle对象assign给Intent
						intent.putExtras(bundle); 
						//跳转到显示大图片的BrowPhotoActivity
						intent.setClass(SailrbActivity.this, BrowPhotoActivity.class); 
						startActivity(intent);
						break;
					case 8: 
						//设置自定义Toast的内容
						Toast toast = new Toast(getApplicationContext());
						View view = getLayoutInflater().inflate(R.layout.ehometoast, null);
						ImageView imageLogo = (ImageView) view.findViewById(R.id.imageLogo);
						  imageLogo.setImageResource(R.drawable.gold);
						
						//设置Toast的文字提示
						TextView txtMsg = (TextView) view.findViewById(R.id.textViewItemMessage);
						 txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
						
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(view);
						toast.show(); 
						break;
					case 3:
						// The dialog is null only if no load has started yet, so the check avoids
						// a crash on a stray message.
						if(waitDialog!=null) waitDialog.cancel();//等待对话框取消
						
						//若有数据获得，则生成ListView，加*_item的项目绑定
						SimpleAdapter listItemAdapter = new SimpleAdapter(SailrbActivity.this,
				                 listItem,//数据来源
				                 R.layout.itemsailrb,//ListItem的XML实现
				                 //动态数组与ImageItem对应的子项       
				                 new String[] {"title"}, 
				                 //ListItem的XML文件里面对应的TextView ID
				                 new int[] {R.id.textViewItemTitle});
						//添加并且显示
						listViewZl.setAdapter(listItemAdapter);
						// Both stop calls are needed because a load may have started from a pull
						// down or from a pull up.
						listViewZl.stopRefresh();//加载完毕后,告诉控件状态改变了
						listViewZl.stopLoadMore();
						//刷新时间
						JspCalendar jc = new JspCalendar();
						listViewZl.setRefreshTime(jc.getDateTime());						
						break;
					case 4:
						if(waitDialog!=null) waitDialog.cancel();//等待对话框取消
		        		Toast.makeText(SailrbActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
		        		break;					
		        }
				super.handleMessage(msg);
			}
		};
		//如果无图片文件名，则不显示了;反正有文件名的话，则下载
		if(!strAd_Fj.equals("")){
			new Thread() { //新建线程完成获取广告图片，并显示
				public void run() { 
					Message msg=new Message();
					msg.what=1;
					//下载网络图片
					String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;  
					msg.obj=returnBitMap(strImageFj,strAd_Fj); 
					if(msg.obj!=null) mHandler.sendMessage(msg);
				}
			}.start(); 
		}else imageViewAd.setVisibility(View.GONE);
		
		imageViewAd.setOnClickListener(new View.OnClickListener() {  //点击广告
	           public void onClick(View v) {
	        	   
	        	 //判定是否需要加金币
	        	   payGold(); 
	        	   
	        	 // A web address takes precedence: it opens in the viewer that handles
	        	 // ACTION_VIEW, and only without one is the large image fetched.
	        	 if(!strAd_Url.equals("")){
		        	 //跳转到相应网址  
		        	 Intent intent = new Intent();         
		             intent.setData(Uri.parse(strAd_Url));//Url 就是你要打开的网址
		             intent.setAction(Intent.ACTION_VIEW);
		             startActivity(intent);
	        	 }else if(!strAd_Fjbig.equals("")){
	        		 new Thread() { //新建线程完成获取大图片
 		        		public void run() { 
 		        			Message msg=new Message();
 		        			msg.what=9;
 		        			//下载网络图片 名称为big加上文件名
 		        			String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;  
 		        			// Stored locally as "big" plus the attachment name, so it never
 		        			// collides with the small cached image.
 		        			msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);  //图片本地名称为big加上文件名
 		        			if(msg.obj!=null) mHandler.sendMessage(msg);  
 		        		}
 		        	}.start();
	        	 }
	        	  
	           }
	    });
		
		//关闭按钮
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		//查找按钮
		ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//定义EditText控件完成名称录入
            	final EditText editMc = new EditText(SailrbActivity.this);
            	editMc.setId(R.id.editTextFind);

            	AlertDialog.Builder builder = new AlertDialog.Builder(SailrbActivity.this);
                builder.setTitle("请输入名称");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setView(editMc);

                builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				//获取录入数据
                				EditText editFind=(EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
                    			String strFind=editFind.getText().toString();
                    			dialog.dismiss();
                    			
                    			//开始列表查询
                    			Intent intent=new Intent(); 
								Bundle bundle=new Bundle(); 
								//往Bundle中添值
								bundle.putString("ServerIp",strServerIp);
								bundle.putString("Login_PlotBh",strPlotBh);
								bundle.putString("Login_Bh",strBh);
								// An empty "Wzrb" with a filled "Find" marks a name search, the
								// reverse of a row tap.
								bundle.putString("Wzrb","");
								bundle.putString("Find",strFind);
								bundle.putString("SellerBh",strSellerBh);
								bundle.putString("SellerMc",strSellerMc);
								//将Bundle对象assign给Intent
								intent.putExtras(bundle); 
								//跳转到SailwzActivity
								intent.setClass(SailrbActivity.this, SailwzActivity.class); 
								startActivity(intent);  
                    			
                			}
                });
                builder.setNegativeButton("取  消", null);
                builder.create().show();
            } 
        });
		
		listViewZl = (XListView)findViewById(R.id.listViewZl);  //列表控件
		
		//设置拉动监听
		listViewZl.setPullLoadEnable(true);//这里设置true可以上拉
		listViewZl.setXListViewListener(this);
		
		
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//响应ListView中选中的Item
				int arg=arg2-1;  //减去列表头部，得到数据下标
				if(arg<0||arg>=listItem.size()) System.out.println("found index>size error");
				else{
					String strTitle=listItem.get(arg).get("title").toString(); //取出名称传送到下一个界面
					//开始处理
					Intent intent=new Intent(); 
					Bundle bundle=new Bundle(); 
					//往Bundle中添值
					bundle.putString("ServerIp",strServerIp);
					bundle.putString("Login_PlotBh",strPlotBh);
					bundle.putString("Login_Bh",strBh); 
					bundle.putString("SellerBh",strSellerBh);
					bundle.putString("SellerMc",strSellerMc);
					bundle.putString("Wzrb",strTitle);
					bundle.putString("Find","");
					//将Bundle对象assign给Intent
					intent.putExtras(bundle); 
					//跳转到SailwzActivity
					intent.setClass(SailrbActivity.this, SailwzActivity.class); 
					startActivity(intent);  
				}
			}
		});

		ListZl();  //获取列表数据集			
	}

	/**
	 * Shows a wait dialog, then fetches the JSON array for strSellerBh on a new thread. Each
	 * element must have an int "id" and a string "mc"; a missing key, bad JSON or a network error
	 * sends message 4, and success sends 3.
	 */
	public void ListZl(){
		//开始进行明细列表的读取
		AlertDialog.Builder builder = new AlertDialog.Builder(SailrbActivity.this);
	    builder.setMessage("正在获取数据，请稍候....!");
	    waitDialog=builder.create();
	    waitDialog.show();
		new Thread() { //新建线程完成JSON读取
	        public void run() { 
	        	try {
	    	    	//从服务器读取JSON数据
					//定义HttpGet
					String baseUrl=strServerIp+"/zgjzdAction!MobileList.action?sellerbh="+strSellerBh+"&rbbh=1";      
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					// Shutting down the connection manager releases the one-off client after the
					// body has been read.
					httpClient.getConnectionManager().shutdown();
		    	 
		    	    JSONArray jsonArray=new JSONArray(resultString);  
		    	  
		            // Clearing before refilling means a repeated load replaces the rows instead of
		            // appending to them.
		            listItem.clear(); //每获取一次就将列表清空并重新赋值，避免重复
		    	    for (int i = 0; i < jsonArray.length(); i++) {    //循环将数据显示出来
		    		   JSONObject jsonobject = jsonArray.getJSONObject(i);  //得到其中的单体
		 		       String strId =Integer.toString(jsonobject.getInt("id"));   
		 		  	       
		 		       String strTitle =jsonobject.getString("mc");  
		 			   		            
		 		       HashMap<String, Object> map = new HashMap<String, Object>();
		 		       map.put("id", strId);
		 		       map.put("title", strTitle);
		 		       listItem.add(map);
		            }
		    	    
		            mHandler.sendEmptyMessage(3);  //消息机制，调用相关主线程完成信息更新
	        	}catch( Exception e ){
	        		e.printStackTrace();
	        		mHandler.sendEmptyMessage(4);
	        	}
	        }         
	    }.start();		
	}
	
	//根据网址下载图片到本地，返回本地文件的Uri
	public Uri returnBitMap(String url,String filename) {
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri=null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//创建相关目录
			File mars_file=new File(strDir+"/wuyequan/adtffj");
			if(!mars_file.exists()) mars_file.mkdirs();
            
            //检查当前目录里面是否存在这个图片了,不存在则下载最新的图片
            File file=new File(strDir+"/wuyequan/adtffj/"+filename);
             // An existing file is returned without contacting the server, so the name works as a
             // cache key.
             if(file.exists()) uri=Uri.fromFile(file);
             else{
	        	  //将图片保存到本地 
	              InputStream is = null;
	              FileOutputStream fos = null;
	              try {  
                     URL myFileUrl = new URL(url);   
                     HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();    
                     // Waits at most 5000 ms to connect; reading has no timeout set here.
                     conn.setConnectTimeout(5000);  
                   
                     conn.setDoInput(true);   
                     conn.connect();    
                     is = conn.getInputStream();
                     fos = new FileOutputStream(file);  
                   
                     int len;  
                     byte[] buffer = new byte[1024];  
                     // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                     while ((len = is.read(buffer)) != -1) {  
                    	 fos.write(buffer, 0, len);  
                     }  
                     is.close();  
                     fos.close();  
                     uri=Uri.fromFile(file);
	              }catch (IOException e) {
		  	      	e.printStackTrace();  
		  	      }finally{
		  	      	try{ if(is!=null) is.close(); }catch(IOException e){ e.printStackTrace(); }
		  	      	try{ if(fos!=null) fos.close(); }catch(IOException e){ e.printStackTrace(); }
		  	      	// uri is set only after both streams closed normally, so a null here means a
		  	      	// partial file that must not be served from cache later.
		  	      	if(uri==null) file.delete();  //下载未完成则删除不完整的文件
		  	      }
             }
		 }else{
				// Called from worker threads, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SailrbActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
					}
				});
         }
		return uri;
	}


	
	/** 刷新数据接口 */
	@Override
	public void onRefresh() {
		// Pulling down steps back one page and reloads; on page 1 it only ends the refresh
		// animation.
		if(nCurrentPage>1){
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl(); 
		}else{ 
			listViewZl.stopRefresh();
			System.out.println("dddd");
		}

	}
	
	/** 加载更多数据的接口 */
	@Override
	public void onLoadMore() {
		// Pulling up advances while nCurrentPage is below nTotalPage; otherwise it just ends the
		// loading state.
		if(nCurrentPage<nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl(); 
		}else listViewZl.stopLoadMore();
	}

	/**
	 * Decides from strAdPayGoldRb whether this ad click earns coins. "2" pays only when no date is
	 * stored for the ad key, "3" pays once per calendar day, and any other value pays every time.
	 * For example, under "3" a stored date equal to today's getDate() value pays nothing. If it
	 * pays, the date is recorded first and the server is then asked for the coin count.
	 */
	public void payGold(){
		//判断是否只给一次、每天一次或者每次都给
    	final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);//共享参数
        final String strPay=share.getString(strAd_Dgbh,""); 
        
        JspCalendar jc=new JspCalendar();
        String strDate=jc.getDate(); 
        boolean bPay=false;
        if(strAdPayGoldRb.equals("2")){
        	if(strPay.equals("")) bPay=true;
        }else if(strAdPayGoldRb.equals("3")){
        	 if(!strPay.equals(strDate)) bPay=true;
        }else bPay=true;
         
        //若需要加金币，则记录本次点击日期并通知后台
        if(bPay){
	    	SharedPreferences.Editor editor=share.edit();
	        // Writing the date before the request keeps a quick second click from paying again
	        // while the first is still in flight.
	        editor.putString(strAd_Dgbh,strDate);
	        editor.commit();
	        
	        new Thread() { //开始完成上账串访问，存到后台数据库里面
                public void run() { 
              	try{
              		String strDgbh=strAd_Dgbh;
                  	
              		String baseUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
                	HttpGet httpGet = new HttpGet(baseUrl);
     	        	HttpClient httpClient = new DefaultHttpClient();
     	        	HttpResponse httpResponse = httpClient.execute(httpGet);
     	 	        String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
     	 	        httpClient.getConnectionManager().shutdown();
              		// The reply body must be a plain integer. Any parse or network failure goes to
              		// the catch block, and a reply of 0 or less shows nothing.
              		nPayGold=Integer.parseInt(resultString);  //金币数量
              		if(nPayGold>0) mHandler.sendEmptyMessage(8);	   
              	 
              	}catch( Exception e ){
          		e.printStackTrace();
          		//通知后台失败，恢复原来的点击记录
          		SharedPreferences.Editor editorBack=share.edit();
          		// Restores the record to what it was before this click, either removing the key or
          		// putting back the old date, so a failed payment can be retried.
          		if(strPay.equals("")) editorBack.remove(strAd_Dgbh);
          		else editorBack.putString(strAd_Dgbh,strPay);
          		editorBack.commit();
                }
            }         
            }.start(); 	
        } 
	}
	
}
