/*
 * Shows a pull-to-refresh list of service categories for the user's plot, fetched as JSON from the
 * server, plus an optional advertisement image that can award gold coins when tapped. Network and
 * file work runs on background threads started from onCreate, ListZl, payGold and the ad click
 * handler. Those threads report results by sending numbered messages to mHandler, which updates
 * views on the main thread. Ad images are cached on external storage by returnBitMap, so a file
 * already downloaded is reused. Tapping a category or searching opens ServinfoActivity with either
 * the chosen title or the search text.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
 * Implements the XListView listener so pull-down and pull-up gestures call onRefresh and
 * onLoadMore.
 */
public class ServrbActivity extends Activity implements XListView.IXListViewListener{  

    MyApplication myApp;
    XListView listViewZl;
    TextView   textTitle;
    Dialog   waitDialog;
    private Handler mHandler; 
    /**
     * Rows for the list, each a map with "id" and "title" strings; the ListZl worker thread
     * rebuilds it, and message 3 binds it through a SimpleAdapter.
     */
    ArrayList<HashMap<String, Object>> listItem =
    		new ArrayList<HashMap<String,Object>>();		
    String strBh;
    String strServerIp;
    String strPlotBh;
    String strUnit;
    String strBuilding;
    /**
     * Coin award rule read from the application: "2" pays once per ad, "3" once per ad per day,
     * and any other value pays on every click (see payGold).
     */
    String strAdPayGoldRb;
    /**
     * Page counters used by onRefresh and onLoadMore; nCurrentPage starts at 1 in onCreate.
     */
    int    nCurrentPage;
    int    nTotalPage;
    int    nScreenWidth;
    int    nScreenHeight;
    String strAd_Fj;
    String strAd_Url;
    String strAd_Dgbh;
    String strAd_Fjbig;
    /**
     * Coins awarded by the last payGold request; it is written on the worker thread before message
     * 8 is sent, so the toast shows that number.
     */
    int    nPayGold;
    /**
     * Local file URI of the most recently delivered ad image, small or big.
     */
    String strImageURI;    
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servrb);
        
        // Lifting all thread-policy checks lets blocking I/O run on the main thread without
        // StrictMode penalties such as NetworkOnMainThreadException.
        if(Build.VERSION.SDK_INT > 13)   
        {   
    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
    	    StrictMode.setThreadPolicy(policy);   
        }         
        myApp=(MyApplication)getApplication();
        Bundle bundle =this.getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strBh=myApp.getLoginBh();        
		strPlotBh=myApp.getPlotBh();   
		strAdPayGoldRb=myApp.getAdPayGoldRb();
				
		nCurrentPage=1;		       
        //获取顶端窗体
		textTitle=(TextView) this.findViewById(R.id.textTitle);
		textTitle.setText("宅购街");  
		
		//获取显示屏尺寸
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    nScreenWidth=dm.widthPixels;
	    nScreenHeight=dm.heightPixels;

	    //广告
	    strAd_Fj=bundle.getString("Ad_Fj");	    
	    strAd_Url=bundle.getString("Ad_Url");
	    strAd_Dgbh=bundle.getString("Ad_Dgbh");
	    strAd_Fjbig=bundle.getString("Ad_Fjbig");
	    nPayGold=0;
		final ImageView imageViewAd=(ImageView) this.findViewById(R.id.imageViewAd);
			
		// Created on the main thread, so it runs on the main looper; worker threads use it to hand
		// results back. Codes: 1 small ad image ready, 3 list loaded, 4 load failed, 8 coins
		// awarded, 9 big ad image ready.
		mHandler = new Handler()  
		{
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what)
				{	
					case 1:	
						// msg.obj is the cached file's Uri; it goes through a toString and parse
						// round trip for setImageURI.
						strImageURI=msg.obj.toString();
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
						break;
                    
					case 3:
						//取消等待对话框
						if(waitDialog!=null)
							waitDialog.cancel();
										
				    	textTitle.setText("宅购街");	
				    
						//绑定ListView
						SimpleAdapter listItemAdapter=new SimpleAdapter(ServrbActivity.this,				    
								listItem,	                                 
								R.layout.itemservrb,        
								new String[] {"title"},
								new int[] {R.id.textViewItemTitle}     //控件标题
						);
		    	
						listViewZl.setAdapter(listItemAdapter);
					    // Ends any refresh or load-more state that onRefresh or onLoadMore left
					    // running.
					    listViewZl.stopRefresh();
					    listViewZl.stopLoadMore();	
					    //刷新时间
					    JspCalendar jspNow=new JspCalendar();
					    listViewZl.setRefreshTime(jspNow.getDateTime());
					    break;
					    
					case 4:
						//取消等待对话框
						if(waitDialog!=null)
							waitDialog.cancel();
						
						//获取数据失败
						Toast.makeText(ServrbActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG).show();						
						break;
					
					case 8:   //广告金币成功
						Toast toast =new Toast(getApplicationContext());
			            LayoutInflater inflater=getLayoutInflater();
			            View layout=inflater.inflate(R.layout.ehometoast,null);
			            ImageView imgLogo=(ImageView)layout.findViewById(R.id.imageLogo);
			            imgLogo.setImageResource(R.drawable.gold);
				        TextView  txtMsg =(TextView)layout .findViewById(R.id.textViewItemMessage);
				        txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
				        toast.setDuration(Toast.LENGTH_SHORT);
				        toast.setView(layout);
				        toast.show();
						break;
						
					case 9:	    //广告大图片下载成功
						strImageURI=msg.obj.toString();	
						// Hands the downloaded big image's URI, plus the server and plot, to
						// BrowPhotoActivity.
						Intent intent = new Intent();
				        Bundle bundle = new Bundle();
				        bundle.putString("ServerIp", strServerIp);
				        bundle.putString("Login_PlotBh", strPlotBh);
				        bundle.putString("ImageURI", strImageURI);
				        intent.putExtras(bundle);
				        intent.setClass(ServrbActivity.this, BrowPhotoActivity.class);  //浏览大图片
				        startActivity(intent);
						break;					
				}
				super.handleMessage(msg);
			}
		};	
		
		//广告下载
		if(!strAd_Fj.equals(""))
		{
			new Thread()  
			{  
				@Override  
				public void run()  
				{  			
					Message msg = new Message();	
					msg.what=1;					
					String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;
					// returnBitMap returns a cached copy if one exists; a null result (storage not
					// mounted or download failed) sends nothing, so the view is left unchanged.
					msg.obj=returnBitMap(strImageFj,strAd_Fj);				
					if(msg.obj!=null)
					    mHandler.sendMessage(msg);			
				};  
			}.start(); 	
		}
		else
		{
			imageViewAd.setVisibility(View.GONE);  //不显示
		}
				
		//点击广告
		imageViewAd.setOnClickListener(new View.OnClickListener()
	      {
		    @Override
		    public void onClick(View v) 
		    {	
		    	//广告点击赚金币	
		    	payGold();
		    	
		    	// An ad URL takes priority and opens through ACTION_VIEW; the big image is
		    	// considered only when the URL is empty.
		    	if(!strAd_Url.equals(""))
		    	{
			    	//跳转到浏览器
			        Intent intent = new Intent();
					intent.setData(Uri.parse(strAd_Url));//Url 就是你要打开的网址
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent); //启动浏览器
		    	}
		        else
		        {
		        	//看广告大图片
		        	if(!strAd_Fjbig.equals(""))
		        	{
		        		//查看广告大窗口图片
		    			new Thread()  
		    			{  
		    				@Override  
		    				public void run()  
		    				{  			
		    					Message msg = new Message();	
		    					msg.what=9;					
		    					// The server path and the cache name both prefix "big" to the
		    					// small attachment name, so the big image is cached as a separate
		    					// file from the small one.
		    					String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;
		    					msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);				
		    					if(msg.obj!=null)
		    					    mHandler.sendMessage(msg);			
		    				};  
		    			}.start(); 	
		        	}		        	
		        }
		     };
	      });	
		
        //退出
        ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) 
            {                       	
            	finish();
            }
        });
        
        //查找
        ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
        buttonFind.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) 
            {             	
            	  final EditText editMc=new EditText(ServrbActivity.this) ;  
            	  // The field gets a fixed id so the positive-button handler can look it up
            	  // through the dialog.
            	  editMc.setId(R.id.editTextFind);
              	
                  AlertDialog.Builder builder =new AlertDialog.Builder(ServrbActivity.this);
                  builder.setTitle("请输入名称");
                  builder.setIcon(android.R.drawable.ic_dialog_info);
                  builder.setView(editMc);
                  builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() 
                  {
                      @Override
                      public void onClick(DialogInterface dialog, int which) 
                      {
                    	  EditText editFind=(EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
                    	  String strFind=editFind.getText().toString();
                    	  
                    	  dialog.dismiss();
             			  
             			  Intent intent = new Intent();
	       			      Bundle bundle = new Bundle();
	       			      // Search sends an empty ServRb and the typed text as Find, and item taps
	       			      // send the reverse pair, so the two launches differ in which key is
	       			      // filled.
	       			      bundle.putString("ServRb", "");
	       			      bundle.putString("Find", strFind);          
	       			      intent.putExtras(bundle);
	       			      intent.setClass(ServrbActivity.this, ServinfoActivity.class);  //宅购街信息
	       			      startActivity(intent);
                      }
                  });
                  builder.setNegativeButton("取  消", null);
                  builder.create().show();           	                	
            }
        });        
        
        //绑定物业圈ListView
        listViewZl=(XListView)this.findViewById(R.id.listViewZl);
        // Pull-up loading is enabled, and this activity receives both the refresh and the
        // load-more callbacks.
        listViewZl.setPullLoadEnable(true);
	    listViewZl.setXListViewListener(this);	
        
	    //绑定单击响应事件 
	    listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
		 @Override  
		 public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		 {	
			    //position从1开始
	       	    int n=position-1;
	       	    
		        // Any position past the last data row is ignored; for example, with 5 rows,
		        // position 6 maps to index 5 and returns.
		        if(n>=listItem.size())
		        {
		        	System.out.println("found index>size error");
		        	return;
		        }        
		        
 			    //服务
		        String strTitle=listItem.get(n).get("title").toString();
				
			    Intent intent = new Intent();
			    Bundle bundle = new Bundle();
			    bundle.putString("ServRb", strTitle);
			    bundle.putString("Find", "");

			    intent.putExtras(bundle);
			    intent.setClass(ServrbActivity.this, ServinfoActivity.class);  //服务
			    startActivity(intent);
		    }
	    });		
		
		//读取服务  
		ListZl();
    }
    
    
	/**
	 * Shows a wait dialog, then on a worker thread fetches the plot's service list, rebuilds
	 * listItem and posts message 3, or message 4 on any exception; either message cancels the
	 * dialog.
	 */
	public void ListZl()
	{		
	    //显示等待对话框
	    AlertDialog.Builder builder =new AlertDialog.Builder(ServrbActivity.this);
	    builder.setMessage("正在获取数据，请稍候....!");		
	    // waitDialog is replaced on each call, and only the latest dialog is cancelled by message
	    // 3 or 4.
	    waitDialog=builder.create();
	    waitDialog.show();	
	    
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{	
					//获取 HttpGet 连接对象
					String  baseUrl=strServerIp+"/syszdAction!MobileListFwrb.action";
					baseUrl+="?plotbh="+strPlotBh;
							
					HttpGet httpGet = new HttpGet(baseUrl);
					
					//获取 HttpClient 对象
			    	HttpClient httpClient =new DefaultHttpClient();
					//获取 HttpResponse
			    	HttpResponse httpResponse = httpClient.execute(httpGet);
					
			    	//取json
			    	String  resultString=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			    	// The connection manager is shut down once the body has been read into a
			    	// string, releasing the client's connections before parsing.
			    	httpClient.getConnectionManager().shutdown();
			    	// The body must be a JSON array of objects with an integer id and a string mc;
			    	// anything else throws and ends in the catch as message 4.
			    	JSONArray  jsonarray=new JSONArray(resultString);			
			    	// Clearing only after the array parses keeps the previous rows when the
			    	// request or the array parse fails.
			    	listItem.clear();
			    	
			    	for (int i=0; i<jsonarray.length(); i++) 
			    	{
			          JSONObject jsonobject = jsonarray.getJSONObject(i);
			          // The id is stored as a string (for example, 12 becomes "12"), and mc
			          // becomes the row title.
			          String strId=Integer.toString(jsonobject.getInt("id"));
			          String strTitle=jsonobject.getString("mc");	            
			          
			          //完成一条数据
					  HashMap<String, Object> map = new HashMap<String, Object>();
					  map.put("id",strId);		
					  map.put("title", strTitle);	
						
					  listItem.add(map);
					}	
			    	
				    //调用Handler来重画表格
				    mHandler.sendEmptyMessage(3);			    		
				}
				catch (Exception e)
				{	
					e.printStackTrace();
					//调用Handler
					mHandler.sendEmptyMessage(4);	
				}
			}	
		}.start();
		
	}
	
	/**
	 * Returns a file Uri for the image, cached under wuyequan/adtffj on external storage. An
	 * existing file with that name is returned without contacting the server; otherwise the image
	 * is downloaded in 1 KB chunks. Returns null when storage is not mounted, the URL is malformed
	 * or the download fails. Called from worker threads, so the storage warning goes through
	 * runOnUiThread.
	 */
	public Uri returnBitMap(String url,String filename) 
	{
        String strDir=Environment.getExternalStorageDirectory().getPath();
    	
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
    	    File mars_file=new File(strDir+"/wuyequan/adtffj");               
            // mkdirs creates the whole path, including wuyequan, on first use.
            if(!mars_file.exists())
            	mars_file.mkdirs(); 	          
	        
	        File file=new File(strDir+"/wuyequan/adtffj/"+filename);
	        
	        //已存在则返回图片
	        if(file.exists())
	        {
	    		// A cache hit is decided by file name alone.
	    		return Uri.fromFile(file);
	        }
	        //下载网络图片
	        else
	        {
	        	  URL myFileUrl = null;  
		          try 
		          {  
		                // MalformedURLException is an IOException, so a bad address is caught here
		                // and returns null.
		                myFileUrl = new URL(url);  
		          } 
		          catch (IOException e) 
		          {  
		                e.printStackTrace(); 
		                return null;
		          }  
		          HttpURLConnection conn = null;
		          InputStream is = null;
		          FileOutputStream fos = null;
		          try 
		          {  
		              conn = (HttpURLConnection)  myFileUrl.openConnection();  
		              // The 5000 ms limit applies to connecting only; no read timeout is set here.
		              conn.setConnectTimeout(5000);  
		              conn.setDoInput(true);  
		              conn.connect();  
		              is=conn.getInputStream();
		              
		              fos=new FileOutputStream(file);
		              byte[] buffer=new byte[1024];
		              int len=0;
		              while((len=is.read(buffer))!=-1)
		              {
		            	  fos.write(buffer,0,len);
		              }
		              is.close();
		              fos.close();
	    		      return Uri.fromFile(file);
		          }
		          catch (IOException e) 
		          {  
		                e.printStackTrace();  
		                // Deleting the partial file keeps a failed download from counting as a
		                // cache hit next time.
		                file.delete();
	                    return null;   
	          }  
		          finally
		          {
		              // These repeat the closes for paths where an exception skipped the explicit
		              // ones; closing twice is harmless.
		              try { if(is!=null) is.close(); } catch (IOException e) {}
		              try { if(fos!=null) fos.close(); } catch (IOException e) {}
		              if(conn!=null) conn.disconnect();
		          }
	        }
        }
    	else
    	{
    		//请先安装好SD卡
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(ServrbActivity.this,"请先安装好SD卡",Toast.LENGTH_LONG).show();
    			}
    		});
    	    return null;
    	}
   }
	

	//上下拉刷新
	@Override
	public void onRefresh() 
	{		
		// Pull-down steps back one page and reloads; on page 1 it only ends the refresh state.
		if(nCurrentPage>1)
		{
			//清空原来列表项
			listViewZl.setAdapter(null);
			nCurrentPage--;

			//读取服务
			ListZl();
		}
		else
		{
			listViewZl.stopRefresh();
	        System.out.println("dddd");
		}
	}
	@Override
	public void onLoadMore() 
	{
		// Pull-up advances one page while nCurrentPage is below nTotalPage; otherwise it only ends
		// the load-more state.
		if(nCurrentPage<nTotalPage)
		{
			//清空原来列表项
			listViewZl.setAdapter(null);
			nCurrentPage++;

			//读取服务
			ListZl();
		}
		else
			listViewZl.stopLoadMore();		
	}
    
	//广告点击金币
	public void payGold()
	{
	    // Click records are kept in the "wuyequan" SharedPreferences, keyed by the ad's Dgbh, with
	    // the last paid date as the value.
	    final SharedPreferences share=getSharedPreferences("wuyequan",Context.MODE_PRIVATE);
	    final String strPay=share.getString(strAd_Dgbh, "");
	    
	    JspCalendar jspNow=new JspCalendar();
	    String strDate=jspNow.getDate();
	    
	    //判断是否已付款
	    boolean paygold=true;
	    // Rule 2 pays only if no date was ever stored for this ad. Rule 3 pays when the stored
	    // date differs from today: a stored earlier date gives true, and today's date gives false.
	    // Any other rule leaves paygold true, so every click pays.
	    if(strAdPayGoldRb.equals("2"))
	       paygold=strPay.equals("");
	    else
	      if(strAdPayGoldRb.equals("3"))
	        paygold=!strPay.equals(strDate);
	    
	    //付款
	    if(paygold)
	    {
	        //保存点击日期
            SharedPreferences.Editor editor = share.edit();	       
	        // Today's date is stored before the request, so under rules 2 and 3 a second tap is
	        // already refused while the request is in flight.
	        editor.putString(strAd_Dgbh, strDate);
	        editor.commit();	   
    
		    new Thread()
		    {
			  @Override
			  public void run()
			  {
				try
				{	
				    String strDgbh=strAd_Dgbh;
						
					//获取 HttpGet 连接对象
					String  baseUrl=strServerIp+"/houseAction!MobilePayGold.action";
					baseUrl+="?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;	
					HttpGet httpGet = new HttpGet(baseUrl);
					
					//获取 HttpClient 对象
			    	HttpClient httpClient =new DefaultHttpClient();
					//获取 HttpResponse
			    	HttpResponse httpResponse = httpClient.execute(httpGet);
					
			    	//取获得的金币数
			    	String  resultString=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			    	httpClient.getConnectionManager().shutdown();
			    	// The body must be a plain integer; non-numeric text throws
			    	// NumberFormatException and goes to the catch.
			    	nPayGold=Integer.parseInt(resultString);
		    		
			    	// A zero or negative amount shows nothing.
			    	if(nPayGold>0)
			    	{
		    	         //显示获得金币提示
			    		 mHandler.sendEmptyMessage(8);
			    	}
				}
			    catch (Exception e)
				{	
					e.printStackTrace();
					// On failure the previous value is written back (for example, empty under rule
					// 2), so the next click can claim the coins again.
					share.edit().putString(strAd_Dgbh, strPay).commit();
				}
			   }	
		 }.start();
	    }	    
	}
}
