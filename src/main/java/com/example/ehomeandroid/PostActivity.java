/*
 * Shows a paged list of posts fetched as JSON from the server, with an optional advertisement
 * image above it that can award gold when tapped. onCreate reads login and server settings from
 * MyApplication and ad details from the intent extras, wires up the list and buttons, then calls
 * ListZl. ListZl fetches one page on a worker thread and posts it to mHandler, which runs on the
 * UI thread and either replaces or appends rows in listItem before refreshing the adapter.
 * XListView's pull-to-refresh and load-more callbacks change nCurrentPage and then call ListZl
 * again. Ad images are downloaded through returnBitMap into an external-storage cache, and payGold
 * limits rewards using dates kept in SharedPreferences.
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

/**
 * The activity is its own XListView listener, so pull gestures on the list call onRefresh and
 * onLoadMore directly.
 */
public class PostActivity extends Activity implements XListView.IXListViewListener {
	
	String strNetmc;
	String strServerIp;
	String strBh;
	String strPlotBh;
	private Handler mHandler;
	String strImageURI;
	String strPid;
	String strAdPayGoldRb;
	String strAd_Url;
	String strAd_Fj;
	String strAd_Fjbig;
	/**
	 * These page numbers are shared with worker threads. ListZl reads nCurrentPage to build its
	 * request and then overwrites both values from the response, while onRefresh and onLoadMore
	 * set nCurrentPage on the UI thread. nTotalPage stays 0 until the first page arrives.
	 */
	int nCurrentPage,nTotalPage;
	TextView textTitle;
	XListView listViewZl;
	String strAd_Dgbh;
	Dialog waitDialog;
	/**
	 * Holds the gold amount returned by the last payGold request. It is written on that request's
	 * worker thread and read by message 8 to build the toast text.
	 */
	int nPayGold;
	MyApplication myApp;
	// 为下拉刷新和上拉加载更多定义ListItem内容数组
		ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();
		// 将ListItem最新内容返回存放在此数组
		SimpleAdapter listItemAdapter;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		//Android 4.0及以上放宽线程策略
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);     
		}
		myApp=(MyApplication) getApplication();
		Bundle bundle =this.getIntent().getExtras();
		strNetmc=myApp.getLoginMc();
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strAdPayGoldRb=myApp.getAdPayGoldRb();
		
		nCurrentPage=1;
		textTitle=(TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		//生成适配器，以便编辑listItem里的内容，后面两个数组对应好就可以了
		listItemAdapter = new SimpleAdapter(this,listItem,//数据源
	                R.layout.itempost,//显示布局
	                new String[] {"title","zy","author","logo"},//数据源的属性字段
	                new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo});
		strAd_Fj=bundle.getString("Ad_Fj");
		strAd_Url=bundle.getString("Ad_Url");
		strAd_Dgbh=bundle.getString("Ad_Dgbh");
		strAd_Fjbig=bundle.getString("Ad_Fjbig");
		nPayGold=0;
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
		//绘制广告图片的handler
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 1:
					if(msg.obj!=null)
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					break; 
				case 2:   //首屏的消息处理
					if(waitDialog!=null)
						waitDialog.cancel();
					// Page 1 replaces the existing rows, so a refresh never duplicates them.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
	                listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					
					break;
				  case 3:
					if(waitDialog!=null)
						waitDialog.cancel();	 
			          Toast.makeText(PostActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
			          // Both stops are called because a failure can come from either a refresh or
			          // a load-more.
			          listViewZl.stopRefresh();
			          listViewZl.stopLoadMore();
					break;
				  case 4:   //后续页的消息处理
						if(waitDialog!=null)
							waitDialog.cancel();
						// Later pages are appended after the rows already shown.
						listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
						listItemAdapter.notifyDataSetChanged();
						listViewZl.stopLoadMore();
						break;
				  case 8:
					  Toast toast = new Toast(getApplicationContext());   
					    //获取LayoutInflater对象   
					    View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);   
					    //通过LayoutInflater的inflate方法加载一个布局文件
				    	ImageView imageLogo = (ImageView) layout.findViewById(R.id.imageLogo);
				    	imageLogo.setImageResource(R.drawable.gold); 
				    	TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
				    	txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
				    	toast.setDuration(Toast.LENGTH_SHORT);   
				        toast.setView(layout);   
				        toast.show();
					  break;
				  case 9:
					   // msg.obj is the file Uri that returnBitMap produced for the cached large
					   // image; it is passed on as a string.
					   strImageURI=msg.obj.toString();
					   // 把strImageURI传到view大图的activity并跳到那个activity
						 Intent intent = new Intent();
						 Bundle bundle = new Bundle();
						 bundle.putString("ServerIp",strServerIp);
						 bundle.putString("Login_PlotBh",strPlotBh);
						 bundle.putString("ImageURI",strImageURI);
						 intent.putExtras(bundle);
						 intent.setClass( PostActivity.this,BrowPhotoActivity.class);
						 startActivity(intent);
						 break;
					default:
						break;  
				}
				super.handleMessage(msg);
			}
	    };
		//绘制广告图片的线程
	    if(!strAd_Fj.equals("")){
	    	new Thread() {  
	            @Override  
	            public void run() {  
	                Message msg=new Message();
	                msg.what=1;
	                String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;
	                msg.obj=returnBitMap(strImageFj,strAd_Fj);
					if(msg.obj!=null){
		                mHandler.sendMessage(msg);
					}
	            }  
	        }.start();
	    }else{
	    	//изменения LayoutParams, уменьшить высоту до 0 
			ViewGroup.LayoutParams para = imageViewAd.getLayoutParams(); 
			para.height = 0; 
			
			imageViewAd.setLayoutParams(para);
	    }
	    imageViewAd.setOnClickListener(new View.OnClickListener() {
	  	    @Override
	  	    public void onClick(View v) {
		 	   // payGold runs before either branch, so every tap is checked against the reward
		 	   // rules.
		 	   payGold();
		 	   // A link URL takes priority and opens in the browser. Only without one is a large
		 	   // image fetched, using a "big"-prefixed name both on the server path and in the
		 	   // local cache.
		 	   if(!strAd_Url.equals("")){
				   Intent intent = new Intent();
				   intent.setData(Uri.parse(strAd_Url));
				   intent.setAction(Intent.ACTION_VIEW);
				   startActivity(intent); //启动浏览器 
		 	   }else{
		 		   if(!strAd_Fjbig.equals("")){
		 			  new Thread() {  
				            @Override  
				            public void run() {  
				                Message msg=new Message();
				                msg.what=9;
				                String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;
				                msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);
								if(msg.obj!=null){
					                mHandler.sendMessage(msg);
								}
				            }  
				        }.start();
		 		   }
		 	   }
	  	     }
		 });

        ImageButton buttonNew=(ImageButton) findViewById(R.id.imageButtonRight);
        buttonNew.setOnClickListener(new View.OnClickListener() {
   	     @Override
   	     public void onClick(View v) {
   		   Intent intent = new Intent();
       	   Bundle bundle = new Bundle();
       	   bundle.putString("ServerIp",strServerIp);
       	   bundle.putString("Login_PlotBh",strPlotBh);
       	   bundle.putString("Login_Bh",strBh);
       	   bundle.putString("Login_Netmc",strNetmc);
       	   bundle.putString("Pid", "0");
       	   intent.putExtras(bundle);
       	   intent.setClass(PostActivity.this,SetPostActivity.class);
       	   startActivity(intent);
   	     }
        }); 

        ImageButton buttonClose=(ImageButton) findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener() {
   	     @Override
   	     public void onClick(View v) {
   		   finish();
   	     }
        }); 
        listViewZl=(XListView)findViewById(R.id.listViewZl);
        // 设置可以下拉刷新和上拉加载更多
        listViewZl.setPullLoadEnable(true);
        listViewZl.setPullRefreshEnable(true);
       
        listViewZl.setXListViewListener(this);
        listViewZl.setAdapter(listItemAdapter);
        
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
        		//arg2应当减一
        		if(arg2-1>=listItem.size()){
        			System.out.println("found index>size error");
        		}else{
        	        strPid=listItem.get(arg2-1).get("id").toString();
        	        String strTitle=listItem.get(arg2-1).get("title").toString();
        	        String strZy=listItem.get(arg2-1).get("zy").toString();
        	        String strMessage=listItem.get(arg2-1).get("message").toString();
        	        String strFj=listItem.get(arg2-1).get("fj").toString();
        	        String strAuthor=listItem.get(arg2-1).get("author").toString().trim();
		  		    Intent intent = new Intent();
			      	Bundle bundle = new Bundle();
			      	bundle.putString("Pid",strPid); 
			      	bundle.putString("Ptitle",strTitle); 
			      	bundle.putString("Pzy",strZy); 
			      	bundle.putString("Pmessage",strMessage); 
			      	bundle.putString("Pauthor",strAuthor); 
			      	bundle.putString("Pfj",strFj); 
			      	intent.putExtras(bundle);
			      	intent.setClass(PostActivity.this,SubPostActivity.class);

			      	startActivity(intent);
        		}
        	}
        });
        // 加载列表数据
        ListZl();
	}

	//列表数据查看线程
	public void ListZl(){
		new Thread() {  
		        @Override  
		        public void run() {  
		            try 
		            {
		                // pageindex is read from nCurrentPage when the thread runs, after
		                // onRefresh or onLoadMore has set it.
		                String baseUrl=strServerIp+"/postAction!MobileList.action?loginrb=2&plotbh="+strPlotBh+"&pid=0&pageindex="+Integer.toString(nCurrentPage);
		                HttpGet httpGet = new HttpGet(baseUrl); // 新建Get连接
		                HttpClient httpClient = new DefaultHttpClient(); // 新建Http客户端
		                HttpResponse httpResponse = httpClient.execute(httpGet); // 执行Get
		                String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); // 转码  
		                httpClient.getConnectionManager().shutdown();
		    	  	    
		    			JSONObject jsonobjectTest=new JSONObject(resultString);
		    			// The server's page values overwrite the local ones, so the next
		    			// onLoadMore continues from the page the server reported.
		    			nTotalPage=jsonobjectTest.getInt("iTotalPage");
		    			nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
		    			JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");
		   				ArrayList<HashMap<String,Object>> listItemPage=new ArrayList<HashMap<String,Object>>();
		    			for (int i = 0; i < jsonArray.length(); ++i) {
			    			JSONObject jsonobject = jsonArray.getJSONObject(i);
			    			String strId=Integer.toString(jsonobject.getInt("id"));
			    			String strTitle=jsonobject.getString("title");
			    			String strMessage=jsonobject.getString("message");
			    			String strZy=jsonobject.getString("zy");
			    			String strFj=jsonobject.getString("fj");
		    			    // The author line is "<manzd>  " followed by the first 16 characters
		    			    // of rqzd. A shorter rqzd throws, and the failure path sends code 3.
		    			    String strAuthor="<"+jsonobject.getString("manzd")+">  "+jsonobject.getString("rqzd").substring(0, 16);
		    			    //声明HashMap并添加属性
			                HashMap<String, Object> map = new HashMap<String, Object>();
			                map.put("id", strId);
			                map.put("title",strTitle);
			                map.put("message", strMessage);
			                map.put("zy", strZy);
			                map.put("author", strAuthor);
			                map.put("fj", strFj);
			                // Math.random gives [0,1), which is scaled to [1,6) and rounded to
			                // 1–6. For example, 0.3 becomes 2.5, which rounds to 3 and picks
			                // headphoto3. Values 1 and 6 cover only the half-width ranges [1,1.5)
			                // and [5.5,6), so they come up half as often as 2–5.
			                int nTmp= (int) Math.round(Math.random() * 5 + 1);
			                if(nTmp==1)
			                	map.put("logo", R.drawable.headphoto1);
			                else if(nTmp==2)
			                	map.put("logo", R.drawable.headphoto2);
			                else if(nTmp==3)
			                	map.put("logo", R.drawable.headphoto3);
			                else if(nTmp==4)
			                	map.put("logo", R.drawable.headphoto4);
			                else if(nTmp==5)
			                	map.put("logo", R.drawable.headphoto5);
			                else
			                	map.put("logo", R.drawable.headphoto6);
		                    listItemPage.add(map);
		    			}
						// Whether to replace or append depends on the server's iCurrentPage, not
						// on which gesture started the request.
						if(nCurrentPage==1){
							mHandler.obtainMessage(2, listItemPage).sendToTarget();  //执行首页绘制
						}else{
							mHandler.obtainMessage(4, listItemPage).sendToTarget();  //执行次页绘制
						}
		            } catch (Exception e) {
		                e.printStackTrace();
		                // This rolls back the increment made by onLoadMore, so the next load-more
		                // asks for the same page again. For example, if a request for page 3
		                // fails, nCurrentPage returns to 2. Page 1 is left unchanged.
		                if(nCurrentPage>1) nCurrentPage=nCurrentPage-1;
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
     * Returns a file Uri for filename under /wuyequan/adtffj on external storage. It downloads
     * from url only when that file is missing, so later calls with the same name reuse the cached
     * copy. It returns null when storage isn't mounted or the download throws, and callers post a
     * message only for a non-null result.
     */
    public Uri returnBitMap(String url,String filename){  
        Uri uri=null;
        String strDir=Environment.getExternalStorageDirectory().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 	
        	File mars_file = new File(strDir+"/wuyequan/adtffj");
        	if(!mars_file.exists()) 
        	{  
        		mars_file.mkdirs();  
        	} 
        	File file = new File(strDir+"/wuyequan/adtffj"+"/"+filename);
            if(file.exists()){
            	uri = Uri.fromFile(file);
            }else{
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {  
                    URL myFileUrl = new URL(url);  
                    conn = (HttpURLConnection)myFileUrl.openConnection();  
                    conn.setConnectTimeout(5000);  
                    conn.setDoInput(true);  
                    conn.connect();
                    // The download goes to a "tmp"-prefixed file that is renamed only after the
                    // full copy. An interrupted download therefore never leaves a partial file
                    // under the cached name, which the exists() check would otherwise return next
                    // time.
                    File filetmp=new File(strDir+"/wuyequan/adtffj"+"/tmp"+filename);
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
                    // The finally block closes the streams again to cover exceptions; a failing
                    // second close after success is ignored.
                    if(is!=null) try { is.close(); } catch (IOException e) {}
                    if(fos!=null) try { fos.close(); } catch (IOException e) {}
                    if(conn!=null) conn.disconnect();
                }
            }
        }else{
        	// 该方法在后台线程中调用，提示需切回UI线程
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(PostActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }
        return uri;  
    }  
	@Override
	public void onRefresh() {
		// A refresh always restarts at page 1, so the handler replaces the list instead of
		// appending.
		nCurrentPage=1;
		ListZl();
	}
	@Override
	public void onLoadMore() {
		// Until a page has arrived, nTotalPage is 0, so load-more only stops the footer. For
		// example, on page 3 of 3 nothing is requested.
		if(nCurrentPage>=nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage=nCurrentPage+1;
		ListZl();
	}
	/**
	 * Records the tap in the "wuyequan" preferences under the ad key strAd_Dgbh with today's date,
	 * then asks the server on a worker thread how much gold was earned.
	 */
	public void payGold(){
    	final SharedPreferences share=PostActivity.this.getSharedPreferences("wuyequan",MODE_PRIVATE);
    	final String strPay=share.getString(strAd_Dgbh, "");
    	String strDate=new JspCalendar().getDate();
    	// Rule "2" pays only if the ad was never recorded, and rule "3" pays only if the stored
    	// date differs from today. Any other value pays on every tap.
    	if(strAdPayGoldRb.equals("2")){  //每个广告只要点击一次
    		if(strPay.equals(""))
    		{}
    		else{
    			return;
    		}
    	}else if(strAdPayGoldRb.equals("3")){  //每个广告只要一天内点一次
    		if(!strPay.equals(strDate))
    		{}
    		else{
    			return;
    		}
    	}
    	// The date is saved before the request, so repeated taps are refused while the request is
    	// still running.
    	SharedPreferences.Editor editor = share.edit(); //获取编辑器 
    	editor.putString(strAd_Dgbh,strDate);
    	editor.commit(); //提交修改
    	new Thread() {  
 	        @Override  
 	        public void run() {  
 	            try 
 	            {
 	            	String  strDgbh;
 	            	strDgbh=strAd_Dgbh;
 	                String baseUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
 	                HttpGet httpGet = new HttpGet(baseUrl); // 新建Get连接
 	                HttpClient httpClient = new DefaultHttpClient(); // 新建Http客户端
 	                HttpResponse httpResponse = httpClient.execute(httpGet); // 执行Get
 	                String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); // 转码  
 	                httpClient.getConnectionManager().shutdown();
 	    	  	     
 	                // The response body must be an integer, or parseInt throws into the catch
 	                // block. The toast is shown only for a positive amount.
 	                nPayGold=Integer.parseInt(resultString);
 	               if(nPayGold>0){
 	            	   mHandler.sendEmptyMessage(8);
 	               }
 	            } catch (Exception e) {
 	                e.printStackTrace();;
 	                // The catch block restores the previous value (empty or an earlier date), so a
 	                // failed request does not use up the ad's allowance.
 	                share.edit().putString(strAd_Dgbh,strPay).commit();
 	            }  
 	        }  
 	 }.start();
    }
}
