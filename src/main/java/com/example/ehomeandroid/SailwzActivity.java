/*
 * Shows a paged, pull-to-refresh list of goods fetched from the server, filtered by the user's
 * location from MyApplication and by optional seller, category and search text. Worker threads
 * build a where clause, fetch one page as JSON, cache each picture on external storage through
 * returnBitMap, and post the rows to mHandler, which changes listItem on the UI thread: message 2
 * replaces the list, 6 appends to it and 3 reports a failure. An optional ad image at the top pays
 * gold through payGold, then opens a web page, reloads the list for one seller, or shows a large
 * picture. Buying from a row's dialog, or from the detail screen (request 101), writes into the
 * local SQLite cart through saveCart, using the row index stored earlier in nCurrentRow.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SailwzActivity extends Activity implements XListView.IXListViewListener  {
	/**
	 * Rows shown by the list; the same list backs MyAdapter, and mHandler is the only code that
	 * clears or fills it.
	 */
	ArrayList<HashMap<String, Object>> listItem =new ArrayList<HashMap<String, Object>>();
	MyApplication myApp;
	/**
	 * Category filter sent as rb='...'; an empty string means no category filter.
	 */
	String strWzrb;
	String strSellerBh;
	TextView textTitle;
	XksoftWaitDialog waitDialog;
	/**
	 * True until the first ListZl call, so only the first load shows the wait dialog; later loads
	 * rely on the list's own header and footer.
	 */
	boolean bFirstView;
	MyAdapter listItemAdapter;
	/**
	 * Ad extras; each defaults to an empty string, and empty means that ad feature is not used.
	 */
	String strAd_Fj;
	String strAd_Fjbig;
	String strAd_Url;
	String strAd_Dgbh;
	String strImageURI;
	/**
	 * Set by the payGold worker thread from the server reply and read by mHandler case 8 to build
	 * the toast text.
	 */
	int nPayGold;
	/**
	 * Posts worker-thread results to the UI thread; message codes 1, 2, 3, 6, 8 and 9 are handled
	 * below.
	 */
	private Handler mHandler;
	String strFind;
	/**
	 * nTotalPage comes only from the server reply; onLoadMore compares it with nCurrentPage to
	 * decide whether another page exists.
	 */
	int nTotalPage;
	int nCurrentPage;
	/**
	 * Index into listItem of the row being bought, kept across the buy dialog and the detail
	 * activity so that saveCart knows which item to store.
	 */
	int nCurrentRow;
	/**
	 * Formats a cart amount with two decimals, for example 12.5 becomes 12.50.
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	XListView listViewZl;
	PopupWindow popupWindow;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sailwz);
	        	
    	// On API 14 and above the thread policy permits all operations, so StrictMode does not
    	// flag disk or network work done on the main thread.
    	if (Build.VERSION.SDK_INT > 13) {
		     StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		     StrictMode.setThreadPolicy(policy);
    	}
    	
    	myApp=(MyApplication)getApplication();
    	
    	//获取传递过来的参数
        Bundle bundle = getIntent().getExtras();
        bFirstView=true;
        // Wzrb, Find and SellerBh are read without defaults; ListZl calls equals on all three, so
        // the caller must pass them, using empty strings when no filter applies.
        strWzrb=bundle.getString("Wzrb");
        strFind=bundle.getString("Find");
        strSellerBh=bundle.getString("SellerBh");
        strAd_Fj=bundle.getString("Ad_Fj", "");
        strAd_Url=bundle.getString("Ad_Url", "");
        strAd_Dgbh=bundle.getString("Ad_Dgbh", "");
        strAd_Fjbig=bundle.getString("Ad_Fjbig", "");
        nPayGold=0;
        //初始化当前页
        nCurrentPage=1;
        
        //得到界面控件
        textTitle=(TextView)findViewById(R.id.textTitle);
        textTitle.setText("商品资料");
        
    	//生成动态数组，加入数据 
    	listItemAdapter = new MyAdapter(this, listItem, 
    	             R.layout.itemsailwz, 
    	             new String[] {"mc","sellerlist","gglist","dwlist","djlist","yjlist","bzlist","logo"}, //对应的字段名称
    	             new int[] {R.id.textViewItemMc,R.id.textViewItemSeller,R.id.textViewItemGg,R.id.textViewItemDw,R.id.textViewItemDj,R.id.textViewItemYj,R.id.textViewItemBz,R.id.imageLogo});  //显示的控件ID
    	
    	//获取广告图片
    	final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
    	// Runs on the UI thread, so every change to listItem and every widget update from the
    	// worker threads goes through here.
    	mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
                case 1: //图片加载完毕
                	// msg.obj is the Uri that returnBitMap produced for the small ad image.
                	if (msg.obj != null) {
                		imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
                	}
                	break;
                case 2: //列表加载完毕
                	//关闭等待窗口
                	if (waitDialog!=null){
        	        	waitDialog.close();
                	}
                	// Page 1 replaces the whole list, so a pull-down refresh or a new filter drops
                	// the old rows instead of appending to them.
                	listItem.clear();
                	listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
                	listItemAdapter.notifyDataSetChanged(); 
                	//恢复子项
            		listViewZl.stopRefresh();
            		// Stamps the pull-down header with the time of this successful load.
            		listViewZl.setRefreshTime(new JspCalendar().getDateTime());
            		break;
                case 3: //列表加载失败
    		    	//关闭等待窗口
                	if (waitDialog!=null){
        	        	waitDialog.close();
                	}
    		    	Toast.makeText(SailwzActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
            		// Both stop calls are made because the failed request may have come from
            		// either a refresh or a load-more.
            		listViewZl.stopRefresh();
            		listViewZl.stopLoadMore();
            		break;
                case 6: //列表加载完毕
                	//关闭等待窗口
                	if (waitDialog!=null){
        	        	waitDialog.close();
                	}
                	// Later pages are appended below the rows already shown.
                	listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
                	listItemAdapter.notifyDataSetChanged(); 
                	//恢复子项
            		listViewZl.stopLoadMore();
            		break;
                case 8: //提示获得广告支付金币
                	// Custom toast built from the ehometoast layout, showing the gold amount
                	// stored in nPayGold.
                	Toast myToast = new Toast(getApplicationContext());
                	LayoutInflater inflater = getLayoutInflater();
                    View customToastroot=inflater.inflate(R.layout.ehometoast, null);
                    //设置图标和内容
                    ImageView imageView=(ImageView) customToastroot.findViewById(R.id.imageLogo);
                    imageView.setImageResource(R.drawable.gold);
                    TextView txtMsg=(TextView) customToastroot.findViewById(R.id.textViewItemMessage);
                    txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
                    myToast.setDuration(Toast.LENGTH_SHORT);
                    myToast.setView(customToastroot);
                    myToast.show();
        		    break;
                case 9: //大广告图片加载完毕
            		//取广告大图片的URI
            		strImageURI=(String)msg.obj.toString();
            		//调用图片浏览界面
        			Intent intent = new Intent();
        			Bundle bundle = new Bundle();  
        			bundle.putString("ImageURI",strImageURI);
        			intent.putExtras(bundle);    //将Bundle对象传递给intent
        			intent.setClass(SailwzActivity.this, BrowPhotoActivity.class);
        			startActivity(intent);
        		    break;
    		    }
    			super.handleMessage(msg);
    		} 
    	};  
                
    	//获取广告图片
    	if (!strAd_Fj.equals("")){
        	// The small ad is downloaded off the UI thread; a message is sent only when
        	// returnBitMap returned a Uri, so a failed download leaves the image empty.
        	new Thread() {
    			public void run() {
    		    		Message msg=new Message();
    		    		msg.what = 1;  
    		    		String strImageFj=myApp.getServerIp()+"/adtffj/" +strAd_Fj;
    		    		msg.obj = returnBitMap(strImageFj,"adtffj",strAd_Fj);   
    		    		if (msg.obj!=null){
	    		    		mHandler.sendMessage(msg);
    		    		}
    			} 
    		}.start();  		 
    	}else{
			//将广告隐藏
    		ViewGroup.LayoutParams para = imageViewAd.getLayoutParams();  
    		// With no ad file the image view collapses to zero height, so the list moves up into
    		// its space.
    		para.height = 0; 
       		imageViewAd.setLayoutParams(para);
    	}
    	
    	//监听广告点击事件
    	imageViewAd.setOnClickListener(new View.OnClickListener(){  
    	    public void onClick(View v) {      
    	    	//广告点击后，如果能获取到广告的URL则直接打开网页，否则表示是商家编号，则按商家显示商品目录
    	    	//同时支付广告金币
    	    	payGold();
    	    	if (!strAd_Url.equals("")){
    	    		if (strAd_Url.length()>=4 && strAd_Url.toUpperCase().substring(0,4).equals("HTTP")){
	    	    		Intent intent = new Intent();        
	    		        intent.setData(Uri.parse(strAd_Url));      
	    		        intent.setAction(Intent.ACTION_VIEW);    
	    		        
	    		        SailwzActivity.this.startActivity(intent);
    	    		}else{
    	    			strSellerBh=strAd_Url; //调用用户广告的情况，提取供应商companybh
    	    			strFind="";            //将Find和wzrb初始化
    	    			strWzrb="";
    	    	        nCurrentPage=1;  //初始化当前页
    	    			ListZl();
    	    		}
    	    	}else{
    	    		// strAd_Fjbig is only tested for being non-empty; the file fetched is strAd_Fj
    	    		// with a big prefix, so ad1.jpg becomes bigad1.jpg under the same adtffj cache
    	    		// folder.
    	    		if (!strAd_Fjbig.equals("")){
    	    			//获取大图广告图片
        	    		new Thread() {
            	    			public void run() {
            	    		    		Message msg=new Message();
                		    		msg.what = 9;  
                		    		String strImageFj=myApp.getServerIp()+"/adtffj/" +"big"+strAd_Fj;
                		    		msg.obj = returnBitMap(strImageFj,"adtffj","big"+strAd_Fj);   
                		    		if (msg.obj!=null){
        	    			    		mHandler.sendMessage(msg);
                		    		}
                		        } 
                		 }.start();  
    	    		}
    	    	}
    	    }  
    	});      
    	
	    //按扭事件响应
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		// The left title button simply closes this screen.
		buttonClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});    	
	    
		//使用ImageButton主要是按钮图标和控件的尺寸不同，其中的padding也不同，不能实现完全一样的控件显示
		//所以使用一样的背景，
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismisses any popup still open before a new one is built, so at most one menu is
				// shown.
				if (popupWindow!= null){
					popupWindow.dismiss();
					popupWindow=null;
				}
				// 获取自定义布局文件activity_popmenusailwz.xml的视图
				DisplayMetrics dm = new DisplayMetrics();   
				getWindowManager().getDefaultDisplay().getMetrics(dm);     
				// Sizes are given in dp and scaled by density; at density 2.0 the popup is 260 by
				// 300 pixels and drops 14 pixels below the button.
				final float scale = dm.density;
				int nHeight=150;
				View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenusailwz, null, false);
				// 创建PopupWindow实例,130,150分别是宽度和高度
				popupWindow = new PopupWindow(popupWindow_view, (int)(130*scale), (int)(nHeight*scale), true);
				// Setting a background drawable lets a touch outside the popup dismiss it together
				// with setOutsideTouchable.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v,0,(int)(7*scale));
				
				//响应PopupWindow的取消 
				popupWindow.setFocusable(true);    
				popupWindow.setOutsideTouchable(true);   
				popupWindow.update();
				
				//获取PopupWindow深布局下的控件menuCart
		        LinearLayout menuButtonCart = (LinearLayout)popupWindow_view.findViewById(R.id.menuCart);
		        // Cart item opens CartActivity with an empty bundle.
		        menuButtonCart.setOnClickListener(new OnClickListener() {
		        	public void onClick(View v) {
		        		popupWindow.dismiss();;
		        		//切换页面
		    			Intent intent = new Intent();
		    			Bundle bundle = new Bundle();  
		    			intent.putExtras(bundle);    //将Bundle对象传递给intent
		    			intent.setClass(SailwzActivity.this, CartActivity.class);
		    			startActivity(intent);
		        	}
		        });
		        
		        //获取PopupWindow深布局下的控件menuOrder
		        LinearLayout menuButtonOrder = (LinearLayout)popupWindow_view.findViewById(R.id.menuOrder);
		        // Order item opens XsdgActivity.
		        menuButtonOrder.setOnClickListener(new OnClickListener() {
		        	public void onClick(View v) {
		        		popupWindow.dismiss();;
		        		//切换页面
		    			Intent intent = new Intent();
		    			Bundle bundle = new Bundle();  
		    			intent.putExtras(bundle);    //将Bundle对象传递给intent
		    			intent.setClass(SailwzActivity.this, XsdgActivity.class);
		    			startActivity(intent);
		        	}
		        });
		        
		        //获取PopupWindow深布局下的控件menuFind
		        LinearLayout menuButtonFind = (LinearLayout)popupWindow_view.findViewById(R.id.menuFind);
		        // Find item asks for a product name; confirming sets strFind and reloads from page
		        // 1, and that filter stays in place until it is changed again.
		        menuButtonFind.setOnClickListener(new OnClickListener() {
		        	public void onClick(View v) {
		        		//生成搜索窗口
		        		popupWindow.dismiss();;
		        		XksoftAlertDialog builder = new XksoftAlertDialog(SailwzActivity.this,R.layout.view_finddialog).builder();
		        		final View  dialogView =builder.getDialogView();
		        		builder.setTitle("请输入商品名称");
		        		builder.setPositiveButton("确定", new OnClickListener() {
		        			public void onClick(View v) {
		        				EditText editFind =(EditText)dialogView.findViewById(R.id.editFind);
		        				strFind=editFind.getText().toString();
		        		        nCurrentPage=1;  //初始化当前页
		        				ListZl();
		        			}
		        		});
		        		builder.setNegativeButton("取消", new OnClickListener() {
		        			public void onClick(View v) {
		        			}
		        		});
		        		builder.show();
		        	}
		        });
			}
		});
		
		//初始化列表
        listViewZl =(XListView) findViewById(R.id.listViewZl);
        //设置XListView的属性
        listViewZl.setPullLoadEnable(true); 
        // Enables both gestures, which call back into onRefresh and onLoadMore on this activity.
        listViewZl.setPullRefreshEnable(true);
        listViewZl.setXListViewListener(this);
        // 添加并且显示  
        listViewZl.setAdapter(listItemAdapter); 
        // 点击后开始浏览商品资料
        listViewZl.setOnItemClickListener(new OnItemClickListener() {
        	 	// The list position counts the header row, so it is shifted down by one; a
        	 	// position at or past listItem's size, such as the footer, is ignored.
        	 	@Override
	 			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		        		//忽略掉第一行logo
        	 		position=position-1;
        	 		if (position>=listItem.size()){
        	 			System.out.println("found index>size error");
        	 			return;
        	 		}
        	 		
        	 		// Remembered so that onActivityResult can add the same row to the cart when
        	 		// the detail screen returns.
        	 		nCurrentRow=position;
		        	Intent intent = new Intent();
		        	//创建一个默认的钥匙容器Bundle
		        	Bundle bundle = new Bundle();
		    		bundle.putString("Wzbh", listItem.get(position).get("bh").toString()); //存储wzbh
		    		bundle.putString("Sellerbh", listItem.get(position).get("sellerbh").toString()); //存储sellerbh
		    		intent.putExtras(bundle);
		        	intent.setClass(SailwzActivity.this, BrowSailwzActivity.class);
		        	//返回参数的startActivityForResult
      		    	startActivityForResult(intent,101);  
        	  	}
        	});    
        // First load of page 1.
        ListZl();	 
        
		// Shows the minimum order amount for free delivery when MyApplication holds one.
		if (!myApp.getZgjQsJe().equals("")){
	        Toast.makeText(this, "订单免费起送金额:"+myApp.getZgjQsJe() + "元",Toast.LENGTH_LONG).show();
		}    	
	}
	
	//利用线程把数据库中记录显示出来
	public void ListZl(){
	    	//显示等待窗口
		if (bFirstView){
	    	// Only the first call shows the wait dialog; each handler case that ends a load closes
	    	// it when it exists.
	    	waitDialog=new XksoftWaitDialog(SailwzActivity.this).builder();
	    	waitDialog.setMsg("获取数据中!");
	    	waitDialog.show();
	    	bFirstView=false;
		}
		//开启线程获取商品资料
		new Thread() {
    			public void run() {
    				try {
    					String strDate=new JspCalendar().getDate();
    					// Each location column matches either an empty value, meaning the item
    					// applies everywhere, or the user's own value; plotbh is matched as a
    					// substring, and rqend must be on or after today so expired items drop
    					// out. Because this clause is always present, each filter below is joined
    					// with and.
    					String strSql=" where  (province='' or province='"+quoteSql(myApp.getProvince())+"') and (city='' or city='"+quoteSql(myApp.getCity())+"') and (area='' or area='"+quoteSql(myApp.getArea())+"') and (plotbh='' or plotbh like '%"+quoteSql(myApp.getPlotBh())+"%') and rqend>='"+quoteSql(strDate)+"'";
    					if (!strSellerBh.equals("")){
    						if (strSql.equals("")){
    							strSql=" where sellerbh='"+quoteSql(strSellerBh)+"'";
    						}else{
    							strSql=strSql+" and sellerbh='"+quoteSql(strSellerBh)+"'";
    						}
    					}
    					if (!strWzrb.equals("")){
    						if (strSql.equals("")){
    							strSql=" where rb='"+quoteSql(strWzrb)+"'";
    						}else{
    							strSql=strSql+" and rb='"+quoteSql(strWzrb)+"'";
    						}
    					}
    					if (!strFind.equals("")){
    						//用户输入的单引号需转义
    						if (strSql.equals("")){
    							// Single quotes in the search text are doubled, as quoteSql does,
    							// for example it's becomes it''s.
    							strSql=" where mc like '%"+strFind.replace("'", "''")+"%'";
    						}else{
    							strSql=strSql+" and mc like '%"+strFind.replace("'", "''")+"%'";
    						}
    					}
    					//需要两次编码
     					String strTmpSql=URLEncoder.encode(strSql,"UTF-8");
    					// The clause is URL-encoded twice, so a space becomes + and then %2B, and
    					// a quote becomes %27 and then %2527.
    					strTmpSql=URLEncoder.encode(strTmpSql,"UTF-8");
    					// pageindex asks for the page held in nCurrentPage, which the caller has
    					// already set.
    					String baseUrl=myApp.getServerIp()+"/sailwzAction!MobileList.action?sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
    	    		    	HttpGet httpGet = new HttpGet(baseUrl);
    	    				HttpClient httpClient = new DefaultHttpClient();
    	    				HttpResponse httpResponse = httpClient.execute(httpGet);
    	    				String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
    	    				// A new HttpClient is made for every request and its connection
    	    				// manager shut down once the body has been read.
    	    				httpClient.getConnectionManager().shutdown();
    	    				JSONObject jsonobjectTest = new JSONObject(resultString);
    	    				
    	    				//取当前页码和总页码
    	    				nTotalPage=jsonobjectTest.getInt("iTotalPage");
    	    				nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
    	    				
    	    				//取aaData的值
    	    				JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
	    	    			//新建pageItems
	    	    			ArrayList<HashMap<String,Object>> pageItems=new ArrayList<HashMap<String,Object>>();
	    	    			//取所有数据
    	    			    for (int i = 0; i < jsonArray.length(); i++) {
    	    			    		JSONObject jsonobject = jsonArray.getJSONObject(i);
    	    			    		String strId=Integer.toString(jsonobject.getInt("id"));
    	    			    		String strMc=jsonobject.getString("mc");
    	    			    		String strFileName=jsonobject.getString("photo");
    	    			    		
    	    			    		//取出服务器网页路径
    	    			    		String strUrl=myApp.getServerIp()+"/sailwzfj/"+jsonobject.getString("sellerbh").trim()+"/" +strFileName;
    	    					
	    		    					HashMap<String, Object> map = new HashMap<String, Object>();
	    		    					map.put("id", (String)strId);  
	    		    					map.put("mc", (String)strMc);
	    		    					map.put("bhlist", "编号:" +jsonobject.getString("bh").trim());
	    		    					map.put("gglist", "规格:" +jsonobject.getString("gg"));
	    		    					map.put("dwlist", "单位:" +jsonobject.getString("dw"));
	    		    					map.put("djlist", "￥" +jsonobject.getString("djs"));
	    		    					map.put("yjlist", "￥" +jsonobject.getString("yjs"));
	    		    					map.put("bzlist", "备注:" +jsonobject.getString("bz"));
	    		    					map.put("payrblist", "支付方式:" +jsonobject.getString("payrb"));
	    		    					map.put("bh", jsonobject.getString("bh").trim());  
	    		    					map.put("gg", jsonobject.getString("gg"));  
	    		    					map.put("dw", jsonobject.getString("dw"));  
	    		    					map.put("dj", jsonobject.getString("djs"));  
	    		    					map.put("yj", jsonobject.getString("yjs"));  
	    		    					map.put("payrb", jsonobject.getString("payrb"));
	    		    					map.put("bz", jsonobject.getString("bz"));
	    		    					map.put("photo", jsonobject.getString("photo").trim());
	    		    					map.put("fzphoto1", jsonobject.getString("fzphoto1").trim());
	    		    					map.put("fzphoto2", jsonobject.getString("fzphoto2").trim());
	    		    					map.put("fzphoto3", jsonobject.getString("fzphoto3").trim());
	    		    					map.put("fzphoto4", jsonobject.getString("fzphoto4").trim());
	    		    					map.put("sellerbh", jsonobject.getString("sellerbh").trim());
	    		    					map.put("sellermc", jsonobject.getString("sellermc").trim());
	    		    					map.put("sellerphone", jsonobject.getString("sellerphone").trim());
	    		    					map.put("sellerlist", "商家:" +jsonobject.getString("sellermc").trim());
	    		    					
	    		    			    		// logo holds a drawable id when there is no photo,
	    		    			    		// otherwise the cached file Uri; SimpleAdapter binds
	    		    			    		// an Integer as a resource id and other values by
	    		    			    		// their string form.
	    		    			    		if (strFileName.equals("")){
	    		    			    			 map.put("logo",R.drawable.nophoto);  
	    		    			    		}else{
	    		    			    			 // Each picture is downloaded inside this worker
	    		    			    			 // thread, so the page is posted only after all of
	    		    			    			 // its pictures have been fetched or found in the
	    		    			    			 // cache.
	    		    			    			 map.put("logo",returnBitMap(strUrl,"sailwzfj",strFileName)); 
	    		    			    		}
	    		    					pageItems.add(map);
    	    			    }
    	    			    
    	    				// Page 1 sends message 2 to replace the list; any later page sends 6
    	    				// to append.
    	    				if (nCurrentPage==1){
    	    					mHandler.obtainMessage(2, pageItems).sendToTarget();
    	    				}else{
    	    					mHandler.obtainMessage(6, pageItems).sendToTarget();
    	    				}
    				} catch (Exception e) {
    					e.printStackTrace();
    					// On failure a page above 1 is stepped back, so that the next load-more
    					// asks for the same page again; for example a failed page 3 leaves
    					// nCurrentPage at 2.
    					if (nCurrentPage>1) nCurrentPage=nCurrentPage-1;
    					mHandler.sendEmptyMessage(3);
    				}
    			} 
		}.start();  		 
	}
	
	//单引号转义为两个单引号
	private static String quoteSql(String value){
		// Null becomes an empty string, and each single quote is doubled, for example O'Brien
		// becomes O''Brien.
		return value==null ? "" : value.replace("'", "''");
	}
	
	/* 
     * 创建菜单
     */  
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	//在此处引用菜单创建xml文件
		getMenuInflater().inflate(R.menu.main, menu);
		// Inflates the main menu resource into the options menu.
		return true;
	}
    
	//通过网络地址取回图片，缓存到SD卡并返回其Uri
	public Uri returnBitMap(String url,String dir,String filename) { 
		URL myFileUrl = null; 
		Uri myImageUrl = null; 
		String strDir=Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			File mars_file = new File(strDir+"/wuyequan/"+dir);  
			// Creates the cache folder on first use.
			if(!mars_file.exists()){//如果文件不存在，则新建该文件夹  
				mars_file.mkdirs();  
			}  
			File file=new File(strDir+"/wuyequan/"+dir+"/"+filename);
			// Cache hit returns the file Uri at once.
			if (file.exists()){
				//如果文件存在，则可以直接获取Url
				myImageUrl = Uri.fromFile(file);
			}else{
				HttpURLConnection conn = null;
				InputStream is = null; //获得图片的数据流 
				FileOutputStream fos = null;
				try { 
					myFileUrl = new URL(url); 
					conn = (HttpURLConnection) myFileUrl.openConnection(); 
					// Connection attempts give up after 5000 ms and end in the IOException handler
					// with a null result.
					conn.setConnectTimeout(5000); 
					conn.setDoInput(true); 
					conn.connect(); 
					//避免获得一半的图片时按下返回键出错，采用临时文件名，下载完毕后更名
					File filetmp=new File(strDir+"/wuyequan/"+dir+"/"+"tmp"+filename);
					is = conn.getInputStream(); 
					// Bytes go to a tmp-prefixed file that is renamed only after the whole stream
					// is copied, so the cache check above never finds a half-written file under
					// the final name.
					fos = new FileOutputStream(filetmp);  
					byte[] buffer = new byte[1024];  
					int len = 0;  
		            while((len = is.read(buffer))!=-1){  
		            	fos.write(buffer,0,len);  
		            }  
		            is.close();  
		            fos.close();
		            filetmp.renameTo(file);
					myImageUrl = Uri.fromFile(file);
				} catch (IOException e) { 
					e.printStackTrace(); 
				} finally {
					// Closes the streams again on every path, including after an exception part
					// way through the copy.
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}
			}
		}else{ 
			// Called from worker threads, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SailwzActivity.this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
				}
			});
		}
		return myImageUrl; 
	} 				

	// 自定义Adapter 
	public class MyAdapter extends SimpleAdapter { 
	  /**
	   * Count and items are read from the listItem field, which is the same list passed to the
	   * constructor, so the adapter always follows changes made by mHandler.
	   */
	  public MyAdapter(Context context, 
		   List<? extends Map<String, ?>> data, 
		   int resource, 
		   String[] from, int[] to) { 
		   super(context, data, resource, from, to); 
	  } 

	  public int getCount(){ 
	    return listItem.size(); 
	  } 
	  
	  public Object getItem(int position) { 
		   return listItem.get(position); 
	  } 
	  
	  public long getItemId(int position) { 
		   return position; 
	  } 
	  
	  @Override 
	  public View getView(int position, View convertView, 
		   ViewGroup parent) { 
		   // SimpleAdapter fills the mapped views; the buy button and the price styling are added
		   // on top of that.
		   View view = super.getView(position, convertView, parent); 
		   //取按扭，以支持行响应
		   final Button buttonBuy=(Button)view.findViewById(R.id.imageButtonBuy);
		   // The tag carries the row position, because a recycled view can be reused for another
		   // row.
		   buttonBuy.setTag(position);//绑定数据  
		   // A focusable button inside a row would take focus and stop the list's item clicks from
		   // firing.
		   buttonBuy.setFocusable(false);//一定要设置这个属性，否则button会抢夺focus   
	       //价格中划线
		   final TextView textViewYj=(TextView) view.findViewById(R.id.textViewItemYj);
		   // The original price is struck through, and it is hidden when it is exactly 0.00;
		   // INVISIBLE keeps its space in the layout.
		   textViewYj.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  
		   //如果原价为0，不显示
		   if (listItem.get(position).get("yj").toString().equals("0.00")){
				textViewYj.setVisibility(android.view.View.INVISIBLE);
		   }else{
				textViewYj.setVisibility(android.view.View.VISIBLE);
		   }

		   //购买响应
		   buttonBuy.setOnClickListener(new OnClickListener(){ 
			   // Reads the row from the button tag into nCurrentRow, which saveCart uses once a
			   // dialog button is pressed.
			   public void onClick(final View v) { 
				   //取出当前点击的行
				   nCurrentRow=Integer.parseInt(v.getTag().toString());
				   
				   // 设置连续性的对话框事件
				   XksoftAlertDialog builder=new XksoftAlertDialog(SailwzActivity.this,R.layout.view_buysldialog).builder();
	        		final View  dialogView =builder.getDialogView();
	        		//第一个按钮，立即购买
	        		builder.setPositiveButton("立即购买", new OnClickListener() {
	        			// Buy now: an empty or non-numeric quantity shows a notice and stops;
	        			// otherwise the item is saved as the only selected cart row and
	        			// OrderActivity opens.
	        			public void onClick(View v) {
	        				//取界面输入的数据
	        				EditText editSl =(EditText)dialogView.findViewById(R.id.editSl);
	        				String strSl=editSl.getText().toString();
	        				try{
	        					Integer.parseInt(strSl);
	        				}catch(Exception e){
	        					new XksoftAlertDialog(SailwzActivity.this).builder().setTitle("提示").setMsg("数量必须是整数").setPositiveButton("确定", null).show();
	        					return;
	        				}
	        				//保存到购物车
	        				saveCart(nCurrentRow,strSl,1);
	        				//切换页面
	        	        	Intent intent = new Intent();
	        	    		Bundle bundle = new Bundle();
	        	    		intent.putExtras(bundle);
	        	        	intent.setClass(SailwzActivity.this, OrderActivity.class);
	      		    		startActivity(intent);  
	        			}
	        		});
	        		//第二个按钮，如果想直接加入购物车
	        		builder.setNegativeButton("放入购物车", new OnClickListener() {
	        			// Add to cart: same check, then saves with xz 0 and stays on this screen.
	        			public void onClick(View v) {
	        				//取界面输入的数据
	        				EditText editSl =(EditText)dialogView.findViewById(R.id.editSl);
	        				String strSl=editSl.getText().toString();
	        				try{
	        					Integer.parseInt(strSl);
	        				}catch(Exception e){
	        					new XksoftAlertDialog(SailwzActivity.this).builder().setTitle("提示").setMsg("数量必须是整数").setPositiveButton("确定", null).show();
	        					return;
	        				}
	    				    //保存购物车
	        				saveCart(nCurrentRow,strSl,0);
	        			}
	        		});  
	        		//第三个按钮是取消
	        		builder.setCancelButton("取  消", null);
	        		//增加一个
	        		Button buttonAddOne=(Button)dialogView.findViewById(R.id.buttonAddOne);
	        		buttonAddOne.setOnClickListener(new OnClickListener(){ 
	                    public void onClick(View v) {  
	        				EditText editSl =(EditText)dialogView.findViewById(R.id.editSl);
	        				String strSl=editSl.getText().toString();
	        				// An empty field counts as 0, so the first press gives 1.
	        				if (strSl.equals(""))
	        					strSl="0";
	        				strSl=Integer.toString(Integer.parseInt(strSl)+1);
	        				editSl.setText(strSl);
	                    }
		            });
	        		//减少一个
	        		Button buttonDelOne=(Button)dialogView.findViewById(R.id.buttonDelOne);
	        		buttonDelOne.setOnClickListener(new OnClickListener(){ 
	                    public void onClick(View v) {  
	        				EditText editSl =(EditText)dialogView.findViewById(R.id.editSl);
	        				String strSl=editSl.getText().toString();
	        				// Decrement stops at 1, so 5 becomes 4 but 1 stays 1.
	        				if (!strSl.equals("") && Integer.parseInt(strSl)>1){
	        					strSl=Integer.toString(Integer.parseInt(strSl)-1);
	        					editSl.setText(strSl);
	        				}
	                    }
		            });
	        		// The dialog offers three buttons plus the plus and minus controls in its
	        		// layout.
	        		builder.show();
			   } 
		   }); 
			   
		   return view; 
	   } 
	}

	//下拉刷新
	@Override
	public void onRefresh() {
		// Do work to refresh the list here.
	    nCurrentPage=1;  //初始化当前页
		// Resets to page 1, so the reply arrives as message 2 and replaces the list.
		ListZl();	 
	}
	
	//上拉加载
	@Override
	public void onLoadMore() {
		// No request once the last page is shown, for example nTotalPage 3 with nCurrentPage 3.
		if (nCurrentPage>=nTotalPage){
			listViewZl.stopLoadMore();
			return;
		}
		// Do work to load more data here.
		nCurrentPage=nCurrentPage+1;
		// Moves to the next page; ListZl steps it back if the request fails.
		ListZl();	 
	}
	
	//广告支付金币
	public void payGold(){
		//按广告编号记录支付日期
		final SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
		// SharedPreferences file wuyequan stores, under each ad number, the date gold was last
		// paid for it.
		final String strPay=share.getString(strAd_Dgbh, "");
		String strDate=new JspCalendar().getDate();
		//根据广告支付方式判断是否已经支付
		if (myApp.getAdPayGoldRb().equals("2")){  //只支付一次金币
			//文件内的数据为空表示第一次支付金币
			if (!strPay.equals("")){
				//已经支付金币则返回
				return;
			}
		}else if (myApp.getAdPayGoldRb().equals("3")){ //每天只支付一次
			// In mode 2 any stored date means gold was already paid once; in mode 3 only today's
			// date blocks payment; other modes pay on every click.
			if (strPay.equals(strDate)){
				//已经支付金币则返回
				return;
			}
		}
		
		//将文件内的数据设置为当前日期,为了避免快速点击的bug，必须先设置日期
		SharedPreferences.Editor editor = share.edit();
		// Today's date is saved before the request, so a fast second click already sees it and
		// returns early.
		editor.putString(strAd_Dgbh, strDate);
		editor.commit();
		
		new Thread() {
			public void run() {
				try {
					String strDgbh=strAd_Dgbh;
					// The server replies with a plain integer, the amount of gold paid.
					String baseUrl=myApp.getServerIp()+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+myApp.getPlotBh()+"&loginbh="+myApp.getLoginBh();
			    	 HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					//3.执行GET请求
					HttpResponse httpResponse = httpClient.execute(httpGet);
					//4.处理响应报文,得到字符串，格式是"" 
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					httpClient.getConnectionManager().shutdown();
					
					//将返回的字符串解析整数
					nPayGold=Integer.parseInt(resultString);
					
	                // A zero reply shows no toast.
	                if (nPayGold>0){
						//侦听器执行
						mHandler.sendEmptyMessage(8);
					}
				} catch (Exception e) {
			    	e.printStackTrace();
			    	// On any failure the old stored value is put back, so a later click can try
			    	// the payment again.
			    	share.edit().putString(strAd_Dgbh, strPay).commit();
				}
			} 
		}.start();  
	}
	
	//检查客商物资配额
	public void checkSailrb(){
		new Thread() {
			public void run() {
				try {
					//取出wzbh
					String strSellerBh=listItem.get(nCurrentRow).get("bh").toString(); 
					
					//执行检测条件
					String baseUrl=myApp.getServerIp()+"/zgjzdAction!MobileList.action?sellerbh="+strSellerBh+"&rbbh=1";
			    	 HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					//3.执行GET请求
					HttpResponse httpResponse = httpClient.execute(httpGet);
					//4.处理响应报文,得到字符串，格式是"" 
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					
					if (!resultString.equals("")){
						
					}
					
					//侦听器执行
					mHandler.sendEmptyMessage(3);
				} catch (Exception e) {
					e.printStackTrace();
					//侦听器执行
					mHandler.sendEmptyMessage(4);
				}
			} 
		}.start();  
	}
	
	//更新购物车
  	public void saveCart(int position,String sl,int xz){
  		//生成购物车SQLite
  		SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
  		
  		// position is an index into listItem, taken from nCurrentRow.
  		int index=position;
  		String strWzbh=listItem.get(index).get("bh").toString();
  		String strTmpSellerBh=listItem.get(index).get("sellerbh").toString();
  		String strTmpSellerMc=listItem.get(index).get("sellermc").toString();
  		String strTmpSellerPhone=listItem.get(index).get("sellerphone").toString();
  		
  		// For buy now (xz 1) every cart row is marked unselected and this item's row is deleted,
  		// so the insert below makes it the only selected row, holding just the new quantity.
  		if (xz==1){
  			//如果订货则更新购物车为未选中，再删除当前商品，避免重复选中
  			//更新车中的所有记录为未选中状态
  			db.execSQL("update cart set xz=0");
  			//删除购物车中的物资
  			db.execSQL("delete from cart where sellerbh=? and wzbh=?", new Object[]{strTmpSellerBh, strWzbh});
  		}
  			  			
		// When the item is already in the cart, quantity and amount are added in SQL; for example
		// sl 2 and je 25 at dj 12.5, plus 3 more, give sl 5 and je 62.5. Otherwise a new row is
		// inserted.
		Cursor c = db.rawQuery("select id,sellerbh,wzbh,wzmc,gg,dw,dj,sl,je from cart where sellerbh=? and wzbh=?", new String[]{strTmpSellerBh, strWzbh});
		//购物车中已有该商品则累加数量和金额
		if (c.getCount()>=1){
			//执行update
			db.execSQL("update cart set sl=sl+?,je=je+dj*? where sellerbh=? and wzbh=?", new Object[]{sl, sl, strTmpSellerBh, strWzbh});	
		}else {
			// New rows copy seller, item and price fields from the listItem map built by ListZl.
			ContentValues values = new ContentValues();  
			// 商家编号，名称，联系电话
			values.put("sellerbh", strTmpSellerBh); 
			values.put("sellermc", strTmpSellerMc); 
			values.put("sellerphone", strTmpSellerPhone); 
			
			// 物资编号，名称，规格，单位
			values.put("wzbh", listItem.get(index).get("bh").toString());  
			values.put("wzmc",listItem.get(index).get("mc").toString());  
			values.put("gg",listItem.get(index).get("gg").toString());  
			values.put("dw",listItem.get(index).get("dw").toString());  
			//数量，单价，金额
			values.put("sl", sl);  
			values.put("dj", listItem.get(index).get("dj").toString()); 
			String strDj=listItem.get(index).get("dj").toString();
			// Amount is price times quantity, formatted by df; for example dj 12.50 and sl 3 give
			// 37.50.
			String strJe=df.format(Double.parseDouble(strDj)*Integer.parseInt(sl));
			values.put("je", strJe); 
			//支付方式，是否选中，图片
			values.put("payrb", listItem.get(index).get("payrb").toString());  
			// xz marks whether the row is selected for the next order.
			values.put("xz", xz);  
			values.put("photo", listItem.get(index).get("photo").toString());  
			values.put("xm1", "");  
			values.put("xm2", "");  
			
			// 插入一条数据
			db.insert("cart", "id", values);
		}
		
        //直接调用cursor的close方法
		c.close();
		//直接调用SQLiteDatabase的close（）方法
		db.close();
		
		// Shown for both adding to the cart and buying now.
		Toast.makeText(SailwzActivity.this, "成功加入购物车!",Toast.LENGTH_SHORT).show();
  	}

  	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Only results for the detail request 101 are handled; Sl is the quantity and Rb chooses
        // the action: 1 adds to the cart, 2 adds it as the only selected row and opens
        // OrderActivity.
        if (resultCode==RESULT_OK&&requestCode==101) { 
        	Bundle b=data.getExtras();
        	
        	String strSl=b.getString("Sl");
        	String strRb=b.getString("Rb");
        	if (strRb.equals("1")){
        		//保存购物车，不切换到结算界面
        		saveCart(nCurrentRow,strSl,0);
        	}else if (strRb.equals("2")){
        		//保存购物车，切换到结算界面
        		saveCart(nCurrentRow,strSl,1);
	        	//切换页面
	        	Intent intent = new Intent();
	    		Bundle bundle = new Bundle();
	        	//创建一个默认的钥匙容器Bundle
	    		intent.putExtras(bundle);
	        	intent.setClass(SailwzActivity.this, OrderActivity.class);
	    		startActivity(intent);  
        	}
       }
       // Passes the result on to Activity after handling it.
       super.onActivityResult(requestCode, resultCode, data); 
	 } 
  	

	
}
