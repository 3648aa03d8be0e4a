/*
 * Shows a shopping cart held in a local SQLite table named cart, keeps it in step with the server,
 * and lets the user pick rows, change quantities and start an order. onCreate clears every xz flag
 * and then calls updateCart, which posts the cart rows to the server on a worker thread and
 * rewrites or deletes rows from the reply. It then sends message 1, whose handler calls ListZl.
 * ListZl rebuilds the row maps on another worker thread, caching images through returnBitMap, and
 * message 3 copies them into the list the adapter shows. The running total nSumJe, listItem and
 * the table are then changed together by the select-all button and by the per-row buttons in
 * MyAdapter.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener only to satisfy setXListViewListener; pull refresh and load
 * more are switched off in onCreate, so both callbacks are empty.
 */
public class CartActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Server address, login and plot values and the pay rule are copied from MyApplication in
	 * onCreate; strImageURI is filled by handler message 9.
	 */
	String strServerIp,strBh,strPlotBh,strBuilding,strUnit,strName,strImageURI,strAdPayGoldRb;
	TextView textTitle;
	/**
	 * listItem is the adapter's data and is changed on the UI thread; listItemPage is filled by
	 * the ListZl worker and copied into listItem by message 3.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> listItemPage=new ArrayList<HashMap<String, Object>>();
	MyAdapter listItemAdapter;
	/**
	 * nCurrentRow is set by item clicks and by the row buttons, and message 6 removes that index;
	 * nPayGold holds the server's reply in payGold.
	 */
	int nCurrentPage,nTotalPage,nCurrentRow,nPayGold;
	XListView listViewZl;
	Dialog waitDialog;
	Button buttonRight;
	boolean bFirstSetView;
     String strKey;
     String strOrderBh;
     /**
      * Sum of the je values of rows whose xz is "1". The row buttons adjust it step by step,
      * checkAll recomputes it, and ListZl and unCheckAll reset it to zero.
      */
     double nSumJe;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// Lifts the thread policy so the SQLite work done inside click handlers on the main thread
		// raises no StrictMode violation.
		if (Build.VERSION.SDK_INT > 13) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myApp=(MyApplication)getApplication();
		this.getIntent().getExtras();
		strServerIp = myApp.getServerIp();
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		nCurrentPage = 1;
		bFirstSetView=true;
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("购  物  车");
		// The from keys pair by position with the view ids; the "logo" value is either a drawable
		// resource id or a file Uri, so the image view gets one of the two.
		listItemAdapter=new MyAdapter(this,listItem,//数据源 listItem
                R.layout.itemcart,      //ListItem的XML实现
                //动态数组与ImageItem对应的子项
                new String[] {"mc","sellerlist","gglist","dwlist","djlist","sllist","jelist","logo"},
                new int[] {R.id.textViewItemMc,R.id.textViewItemSeller,R.id.textViewItemGg,R.id.textViewItemDw,R.id.textViewItemDj,R.id.textViewItemSl,R.id.textViewItemJe,R.id.imageLogo}
        );
		//初始将购物车中的xz清零
		SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
		// Starts with nothing selected, which matches nSumJe of zero and the "0" xz that ListZl
		// later puts in each row map.
		myDB.execSQL("update cart set xz=0"); 
		myDB.close();		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        nScreenWidth = dm.widthPixels;  
        nScreenHeight = dm.heightPixels;  
        strAd_Fj="";
        strAd_Url="";
        strAd_Dgbh="";
        strAd_Fjbig="";
        nPayGold=0;
        nSumJe=0.00;
        strOrderBh="";
		// Two fixed decimals, so 12.5 is shown as "12.50"; the same strings are parsed back with
		// Double.parseDouble in the click handlers.
		df=new DecimalFormat("0.00");
		textSumJe=(TextView)findViewById(R.id.textSumJe);
		textSumJe.setText("0.00元");
		// Created on the main thread in onCreate, so handleMessage runs there even when worker
		// threads send the codes.
		mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Sent by updateCart after a successful sync, including the empty-cart shortcut.
			case 1:
				//同步完成，加载购物车列表
				textTitle.setText("购  物  车");
		    	ListZl();
				break;
			case 2:
				//同步失败
				Toast.makeText(CartActivity.this,"同步更新时出现错误!",Toast.LENGTH_LONG).show(); 
		    	break;			
			// The rows are swapped into listItem here, not in the worker, so the adapter's data
			// only changes on the UI thread.
			case 3:
				//成功获取数据
				if(waitDialog!=null)
				{
					waitDialog.cancel();
				}
				textSumJe.setText(df.format(nSumJe)+"元");
				listItem.clear();
				listItem.addAll(listItemPage);
				listItemAdapter.notifyDataSetChanged(); 
				listViewZl.stopRefresh();
				listViewZl.stopLoadMore();
				listViewZl.setRefreshTime(new JspCalendar().getDateTime());
				break;	
			case 4:
			    //获取数据失败
				if(waitDialog!=null)
				{
					waitDialog.cancel();
				}
				Toast.makeText(CartActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG).show(); 
				listViewZl.stopRefresh();
				listViewZl.stopLoadMore();				
				break;
			// The delete button has already removed the table row and taken its je off nSumJe;
			// only the list entry at nCurrentRow is left to drop.
			case 6:
				//删除该商品
				textSumJe.setText(df.format(nSumJe)+"元");
				listItem.remove(nCurrentRow);
				listItemAdapter.notifyDataSetChanged();				
				break;
			// The plus and minus buttons have already updated the row map and nSumJe, so only the
			// total label and the list are refreshed.
			case 7:
				//增加或减少其数量及金额
				textSumJe.setText(df.format(nSumJe)+"元");
				listItemAdapter.notifyDataSetChanged();				
				break;
			// Custom toast showing nPayGold, sent by payGold only when the server returned a
			// positive number.
			case 8:
				//提示获得的金币数量
				Toast toast = new Toast(getApplicationContext());  
				LayoutInflater layoutinflater =getLayoutInflater(); 
	            //注意里面的第二个参数，一定要传null 
	            View view =layoutinflater.inflate(R.layout.ehometoast, null);
	            ImageView imageLo=(ImageView)view.findViewById(R.id.imageLogo);
	            imageLo.setImageResource(R.drawable.gold);
	            TextView textMsg=(TextView)view.findViewById(R.id.textViewItemMessage);
	            textMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
	            toast.setDuration(Toast.LENGTH_SHORT);  
	            toast.setView(view);  
	            toast.show(); 
	            break;
			// Expects msg.obj to hold an image URI and hands it, with the server address and plot,
			// to BrowPhotoActivity.
			case 9:
				//浏览图片
				strImageURI=msg.obj.toString();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ServerIp",strServerIp);
				bundle.putString("Login_PlotBh",strPlotBh);
				bundle.putString("ImageURI",strImageURI);
				intent.putExtras(bundle);
				intent.setClass(CartActivity.this,BrowPhotoActivity.class);			  
				startActivity(intent);
				  break;				
			default:
				break;
			}
			super.handleMessage(msg);
		}
	   };	
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){  
		    @Override  
		    public void onClick(View v) {  
		    	finish();
		    }  
		});			
		Button buttonBuy= (Button) findViewById(R.id.buttonBuy);
		buttonBuy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {  
				saveOrder();	
			}			
		});	
		buttonRight= (Button) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The button's own label holds the toggle state: the select-all text means nothing
				// is selected yet.
				if(buttonRight.getText().toString().equals("全选"))
				{
					checkAll();
					buttonRight.setText("全不选");
				}
				else
				{
					unCheckAll();
					buttonRight.setText("全选");
				}
			}			
		});			
			listViewZl = (XListView)findViewById(R.id.listViewZl);
			listViewZl.setPullLoadEnable(false);
			listViewZl.setPullRefreshEnable(false);
			listViewZl.setXListViewListener(this);
			listViewZl.setAdapter(listItemAdapter);
	        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	            {		
	            	// List positions are offset by one from listItem indexes, so a click at
	            	// position 3 selects row 2; an index past the end is only logged.
	            	int i = arg2 - 1;
	                if(i >= listItem.size()) 
	                {
	    				System.out.println("found index>size error");
	    			}
	    			else
	    			{
	    				nCurrentRow=i;
	    			}    	
	    		}  
			});	
	        // Title shows sync progress until handler message 1 puts the normal title back and
	        // loads the list.
	        textTitle.setText("购物车信息同步更新中...");
	        updateCart();
	}
	/**
	 * Reloads the list from the cart table on a worker thread and reports back through handler
	 * message 3 on success or 4 on any exception; both cancel the wait dialog.
	 */
	public void ListZl()
	{	  
		//准备显示时的等待对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);   
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();										
 	    new Thread()
	    {
	    	public void run()
	    	{
				try
				{	
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
			    	// The total restarts at zero because this run also clears every xz in the
			    	// table and in each new row map.
			    	nSumJe=0;
			    	listItemPage.clear();
					myDB.execSQL("update cart set xz=0"); 
					// Column order matters: the getString and getDouble indexes below refer to
					// this select list.
					Cursor c=myDB.rawQuery("select id,wzbh,wzmc,gg,dw,dj,sl,je,sellerbh,sellermc,sellerphone,payrb,photo from cart",null); 
					c.moveToFirst();
					while(!c.isAfterLast())
					{
						HashMap<String,Object>map=new HashMap<String,Object>();
		    			map.put("id",c.getString(0));
		    			map.put("mc",c.getString(2));	
		    			map.put("bh",c.getString(1));
		    			map.put("gg",c.getString(3));
		    			map.put("dw",c.getString(4));
		    			// dj and je are stored as formatted strings, such as "2.50", which the row
		    			// buttons later parse back to numbers.
		    			map.put("dj",df.format(c.getDouble(5)));
		    			map.put("sl",c.getString(6));	
		    			map.put("je",df.format(c.getDouble(7)));  
		    			map.put("sellerbh",c.getString(8));
		    			map.put("sellermc",c.getString(9));
		    			map.put("photo",c.getString(12));
	    			    map.put("xz","0");
		    			map.put("bhlist","编号:"+c.getString(1));	    			
		    			map.put("gglist","规格:"+c.getString(3));
		    			map.put("dwlist","单位:"+c.getString(4));
		    			map.put("djlist","单价:"+df.format(c.getDouble(5)));
		    			map.put("sllist","数量:"+c.getString(6));	    			
		    			map.put("jelist","￥"+df.format(c.getDouble(7)));  	
		    			map.put("sellerlist","商家:"+c.getString(9));  				    			
		    			// An empty photo name falls back to the nophoto drawable; otherwise the
		    			// URL is the server address plus "/sailwzfj/", seller bh and file name, so
		    			// seller "S1" and file "a.jpg" give "<server>/sailwzfj/S1/a.jpg".
		    			String strFileName=c.getString(12).trim();
		    			String strUrl=strServerIp+"/sailwzfj/"+c.getString(8).trim()+"/"+strFileName;
		    			if(strFileName.equals(""))
		    			{
		    				map.put("logo",R.drawable.nophoto);	
		    			}
		    			else
		    			{
			    			// Runs on this worker thread, so any download blocks only the list
			    			// load; the result can be null when there is no storage or the
			    			// download fails.
			    			Uri myPhotoUri=returnBitMap(strUrl,"sailwzfj",strFileName);				    			
				    		map.put("logo",myPhotoUri);
		    			}
		    			listItemPage.add(map);
			    		c.moveToNext();
					}
					c.close();
					myDB.close();
					mHandler.sendEmptyMessage(3);
				 }
				catch(Exception e)
				{
					e.printStackTrace();
					// Any exception, such as a null photo column reaching trim, ends the load and
					// is reported by message 4.
					mHandler.sendEmptyMessage(4);
				}
			}
	    }.start();	   	
	}

	MyApplication myApp;
	private Handler mHandler;
	int nScreenWidth;
	int nScreenHeight;
	/**
	 * The strAd fields start empty in onCreate; payGold uses strAd_Dgbh as both the
	 * SharedPreferences key and the dgbh request value.
	 */
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
    PopupWindow popupWindow; 
	String strLoginPhone;
	String strAlipayResult;
	DecimalFormat df;
	TextView textSumJe;
	String strPartner;
	String strSeller;
	String strOrderInfo;
	String strSign;
	String strPlotAddress;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Returns a file Uri for an image cached at external storage /wuyequan/<dir>/<filename>,
	 * reusing an existing file without any network access; otherwise it downloads the URL first.
	 * It returns null if storage is not mounted or the download throws an IOException.
	 */
	public Uri returnBitMap(final String url,String dir,String filename)
	{
		String strDir=Environment.getExternalStorageDirectory().getPath();
		Uri mUri=null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))	
		{
			//如果有sdcard,判断该目录是否存在
			File mars_file=new File(strDir+"/wuyequan/"+dir);
			if(!mars_file.exists())
			{
			    mars_file.mkdirs();
			}
			final File file=new File(strDir+"/wuyequan/"+dir+"/"+filename);
			if(file.exists())
			{
				mUri=Uri.fromFile(file);
				return mUri;
			}
			else
			{
				// The download goes to a "tmp" file and is renamed only after the whole body is
				// written, so an interrupted transfer leaves no file under the final name and the
				// next call downloads again.
				String strTmpFileName="tmp"+filename;
				URL myFileUrl= null;
				HttpURLConnection conn=null;
				InputStream inStream=null;
				FileOutputStream fs=null;
		        try
		        {
		        	myFileUrl= new URL(url);
		            conn=(HttpURLConnection)myFileUrl.openConnection();
		            // Only the connect timeout is set, at five seconds; reads have no timeout
		            // here.
		            conn.setConnectTimeout(5000);
		            conn.setDoInput(true);
		            conn.connect();
		            //保存文件        
		            File filetmp=new File(strDir+"/wuyequan/"+dir+"/"+strTmpFileName);
		            inStream = conn.getInputStream();
		            fs = new FileOutputStream(filetmp); 
                    int len = 0;
                    byte buf[] = new byte[1024]; 
                    while ((len = inStream.read(buf)) != -1)// 将inStream流中的内容写到临时文件中 
                    { 
                            fs.write(buf, 0, len); 
                    } 
                    inStream.close(); 
                    fs.close(); 
                    filetmp.renameTo(file);
                    
                    mUri=Uri.fromFile(file);
                    return mUri;  
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }            
		        finally
		        {
		            try { if (inStream != null) inStream.close(); } catch (IOException e) { }
		            try { if (fs != null) fs.close(); } catch (IOException e) { }
		            if (conn != null) conn.disconnect();
		        }
		        return mUri;
			}
		}
		else
		{
		    // 没有sdcard的情况，提示先安装SD卡
    	    runOnUiThread(new Runnable() {
    	    	@Override
    	    	public void run() {
    	    		Toast.makeText(CartActivity.this,"请先安装好SD卡",Toast.LENGTH_LONG).show();
    	    	}
    	    });
		}
		return mUri;
	}
	
	/**
	 * Decides from strAdPayGoldRb whether the ad in strAd_Dgbh is paid: "2" pays once per ad, "3"
	 * pays once per day, and any other value pays every time. The stored value is the last pay
	 * date, and a worker thread asks the server how many coins were paid.
	 */
	public void payGold()
	{
		final SharedPreferences share=getSharedPreferences("wuyequan",MODE_PRIVATE);      
        final String strPay=share.getString(strAd_Dgbh,"");
        String strDate=new JspCalendar().getDate();
        //2:每个广告只付款一次；3:每个广告每天付款一次；其它类型每次都付款
        boolean bPay;
        if(strAdPayGoldRb.equals("2"))
        {
        	bPay=strPay.equals("");
        }
        else if(strAdPayGoldRb.equals("3"))
        {
        	// Rule "3" pays when the stored value differs from today's getDate result, so a second
        	// call on the same day gets false.
        	bPay=!strPay.equals(strDate);
        }
        else
        {
        	bPay=true;
        }
        if(bPay)
        {
            // The date is saved before the request, so another call made while the request is in
            // flight is already blocked under rules 2 and 3.
            SharedPreferences.Editor editor = share.edit();
            editor.putString(strAd_Dgbh,strDate);
            editor.commit();     
            new Thread()
            {
            	public void run()
            	{
	            	try
	            	{
						String strDgbh=strAd_Dgbh;
	            		String baseUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
	        		    HttpGet httpGet = new HttpGet(baseUrl); 						
	        		    HttpClient httpClient = new DefaultHttpClient();
	        		    HttpResponse httpResponse = httpClient.execute(httpGet);
	        		    String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");	
	        		    httpClient.getConnectionManager().shutdown();
	        		    // The reply body must be a plain integer; anything else throws, which
	        		    // leads to the rollback in the catch.
	        		    nPayGold=Integer.parseInt(resultString);
	        		    if(nPayGold>0)
	        		    {
	        		    	mHandler.sendEmptyMessage(8); 
	        		    }
	            	}
	            	catch(Exception e)
	            	{
	            		e.printStackTrace();
	            		// Puts back the value read before the request, so a failed payment can be
	            		// tried again later.
	            		share.edit().putString(strAd_Dgbh,strPay).commit();
	            	}
            	}
            }.start();	                                         	
        }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 comes from saveOrder; when OrderActivity returns RESULT_OK the cart is
		// reloaded from the table.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode) 
			{
			    case 101:
			    { 
			    	ListZl();
			       }
			    break;			    
			    default:				      
			     break;
			 }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
    //查看购物车中是否有选择
	
	public void saveOrder()
	{
		// Opens the order screen only when at least one cart row has xz=1; otherwise a dialog asks
		// the user to choose goods first.
		boolean bCheckWz=true;
		SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
		Cursor c=myDB.rawQuery("SELECT count(*) sl FROM cart WHERE xz=1",null); 
		c.moveToFirst();
		// count(*) always returns one row, so moveToFirst and getString(0) read the number of
		// selected rows.
		if(Integer.parseInt(c.getString(0))<1)
		{
			bCheckWz=false;
		}
		c.close();
		myDB.close();
		if(!bCheckWz)
		{
			new  XksoftAlertDialog(this).builder().setTitle("提示").setMsg("亲！请先选择购物车中的商品！").setPositiveButton("确定",null).show();
		}
		else
		{
		    Intent intent = new Intent();
		    Bundle bundle = new Bundle();
		    intent.putExtras(bundle);
		    intent.setClass(CartActivity.this,OrderActivity.class);
		    startActivityForResult(intent,101);	
	    }
	}
	
	//更新购物车
	public void updateCart()
	{
		new Thread()
		{
        	public void run()
        	{
        		try
        		{
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
					Cursor c=myDB.rawQuery("select id,wzbh,sl,sellerbh from cart",null); 	
			        JSONArray array=new JSONArray();   
			        c.moveToFirst();
	                while(!c.isAfterLast())
	                {
				        JSONObject jsonobject=new JSONObject();
				        try 
				        {
							jsonobject.put("bh",c.getString(1));
							jsonobject.put("sl",c.getString(2));
							jsonobject.put("sellerbh",c.getString(3));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
						}
				        array.put(jsonobject);
		                c.moveToNext();
	                }
                    c.close();	   
                    // An empty cart skips the network call and goes straight to loading the empty
                    // list.
                    if(array.length()<1)
                    {
                    	myDB.close();
                    	mHandler.sendEmptyMessage(1);
                    	return;
                    }
    				String strGoodsJson=array.toString();
    				BasicNameValuePair goodsBasicNameValuePair = new BasicNameValuePair("goods",strGoodsJson);
    				//准备将Json传到Servlet中
    				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
    				urlParameters.add(goodsBasicNameValuePair);	    		    			
    				String baseUrl=myApp.getServerIp()+"/sailwzAction!MobileUpdate.action";
    			    String resultString="";
    			    HttpEntity httpEntity = new UrlEncodedFormEntity(urlParameters,"UTF-8");
    			    HttpPost httpPost = new HttpPost(baseUrl);
    			    httpPost.setEntity(httpEntity);
    			    HttpClient httpClient = new DefaultHttpClient();
    			    HttpResponse httpResponse = httpClient.execute(httpPost);
    			    resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");	
    			    httpClient.getConnectionManager().shutdown();
    			    JSONArray jsonArray=new JSONArray(resultString);
    			    for(int i=0;i<jsonArray.length();i++)
    			    {
    			    	JSONObject jsonobject=jsonArray.getJSONObject(i);
    			    	String strTmpWzbh=jsonobject.getString("bh");
    			    	String strTmpSellerBh=jsonobject.getString("sellerbh");
    			    	String strTmpWzmc=jsonobject.getString("mc");
    			    	String strTmpGg=jsonobject.getString("gg");
    			    	String strTmpDw=jsonobject.getString("dw");
    			    	String strTmpDj=jsonobject.getString("djs");
    			    	jsonobject.getString("payrb");
    			    	String strTmpPhoto=jsonobject.getString("photo");
       			    	String strTmpOnsail=jsonobject.getString("onsail");
       			    	//如已下架，则从购物车中删除 ;
       			    	if(strTmpOnsail.equals("是"))
       			    	{
       			    		// dj is bound twice, once for dj and once to recompute je as sl times
       			    		// the new dj; sl 3 and djs "2.50" give je 7.5.
       			    		myDB.execSQL("update cart set wzmc=?,gg=?,dw=?,dj=?,je=sl*?,photo=? where sellerbh=? and wzbh=?",
       			    				new Object[]{strTmpWzmc,strTmpGg,strTmpDw,strTmpDj,strTmpDj,strTmpPhoto,strTmpSellerBh,strTmpWzbh});   
       			    	}
       			    	else
       			    	{
       			    		// Goods whose onsail is not the value checked above are removed from
       			    		// the cart.
       			    		myDB.execSQL("delete from cart where wzbh=? and sellerbh=?",new Object[]{strTmpWzbh,strTmpSellerBh});   
       			    	}
    			    }
    				myDB.close();
				    mHandler.sendEmptyMessage(1);	
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			// Message 2 only shows a toast and does not call ListZl, so after a failed
        			// sync the list stays unloaded and the title keeps the sync text.
        			mHandler.sendEmptyMessage(2);
        		}
        	}
		}.start();
	}	
	/**
	 * Marks every row selected in both the table and the row maps and recomputes the total from
	 * the je strings: rows "3.00" and "4.50" give 7.50.
	 */
	public void checkAll()
	{
		SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
		myDB.execSQL("update cart set xz=1");
		myDB.close();
		nSumJe=0;
		for(int i=0;i<listItem.size();i++)
		{
			listItem.get(i).put("xz","1");
			String strJe=listItem.get(i).get("je").toString();
			nSumJe+=Double.parseDouble(strJe);
		}
		textSumJe.setText(df.format(nSumJe)+"元");
		listItemAdapter.notifyDataSetChanged();				
	}
	/**
	 * Clears every selection in the table and the maps; the total becomes zero without summing
	 * anything.
	 */
	public void unCheckAll()
	{
		SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
		myDB.execSQL("update cart set xz=0");
		myDB.close();
		nSumJe=0;
		for(int i=0;i<listItem.size();i++)
		{
			listItem.get(i).put("xz","0");
		}
		textSumJe.setText(df.format(nSumJe)+"元");
		listItemAdapter.notifyDataSetChanged();	
	}
		
    /**
     * Serves count and items straight from the outer listItem, and wraps each bound row with
     * delete, plus, minus and checkbox listeners that update the row map, nSumJe and the cart
     * table together.
     */
    public class MyAdapter extends SimpleAdapter
    {
    	public MyAdapter(Context context,
        		List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to)
    	{
    		super(context,data,resource,from,to);
    	}

		@Override
		public int getCount() 
		{    		
			return listItem.size();
		}

		@Override
		public Object getItem(int position)
		{	
			return listItem.get(position);
		}

		@Override
		public long getItemId(int position)
		{	
			return position;
		}

		@SuppressWarnings("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        View view=super.getView(position,convertView,parent);
	        ImageButton buttonDel=(ImageButton)view.findViewById(R.id.imageButtonDel);
	        ImageButton buttonAddOne=(ImageButton)view.findViewById(R.id.imageButtonAddOne);
	        ImageButton buttonDelOne=(ImageButton)view.findViewById(R.id.imageButtonDelOne);
	        CheckBox checkBoxXz=(CheckBox)view.findViewById(R.id.checkBoxXz);
	        // The position tag lets each listener find its row; recycled views get new tags and
	        // listeners on every getView call.
	        buttonDel.setTag(position);  
	        buttonAddOne.setTag(position);  
	        buttonDelOne.setTag(position);  	        
	        checkBoxXz.setTag(position);  
	        //各种按钮的点击监听器
	        buttonDel.setOnClickListener(new OnClickListener()
	        {	      				
				@Override
				public void onClick(View v) 
				{
					//从购物车中删除该商品
					nCurrentRow=Integer.parseInt(v.getTag().toString());
					String strWzbh=listItem.get(nCurrentRow).get("bh").toString();
			    	String strSellerBh=listItem.get(nCurrentRow).get("sellerbh").toString();
			    	String strJe=listItem.get(nCurrentRow).get("je").toString();
					String strXz=listItem.get(nCurrentRow).get("xz").toString();
					if(strXz.equals("1"))
					{
						nSumJe-=Double.parseDouble(strJe);
					}					
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
					myDB.execSQL("delete from cart where sellerbh=? and wzbh=?",new Object[]{strSellerBh,strWzbh});
					myDB.close();
					mHandler.sendEmptyMessage(6);
				}       	
	        });	
	        buttonAddOne.setOnClickListener(new OnClickListener()
	        {	      				
				@Override
				public void onClick(View v) 
				{
					//先从界面上更新
					nCurrentRow=Integer.parseInt(v.getTag().toString());	
					String strWzbh=listItem.get(nCurrentRow).get("bh").toString();
			    	String strSellerBh=listItem.get(nCurrentRow).get("sellerbh").toString();
					String strDj=listItem.get(nCurrentRow).get("dj").toString();
					String strSl=listItem.get(nCurrentRow).get("sl").toString();
			    	String strJe=listItem.get(nCurrentRow).get("je").toString();
			    	// sl "2", je "5.00" and dj "2.50" become sl 3 and je "7.50", and a selected
			    	// row adds 2.50 to the total; the SQL below applies the same step with sl+1
			    	// and je+dj.
			    	int nNewSl=Integer.parseInt(strSl)+1;
			    	double nNewJe=Double.parseDouble(strJe)+Double.parseDouble(strDj);
					listItem.get(nCurrentRow).put("sl",Integer.toString(nNewSl));
					listItem.get(nCurrentRow).put("je",df.format(nNewJe));
					listItem.get(nCurrentRow).put("sllist","数量:"+Integer.toString(nNewSl));
					listItem.get(nCurrentRow).put("jelist","￥"+df.format(nNewJe));
					String strXz=listItem.get(nCurrentRow).get("xz").toString();
					if(strXz.equals("1"))
					{
						nSumJe+=Double.parseDouble(strDj);
					}					
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
					myDB.execSQL("update cart set sl=sl+1,je=je+dj where sellerbh=? and wzbh=?",new Object[]{strSellerBh,strWzbh});
					myDB.close();
					mHandler.sendEmptyMessage(7);					
				}       	
	        });	  
	        buttonDelOne.setOnClickListener(new OnClickListener()
	        {	      				
				@Override
				public void onClick(View v) 
				{
					//先从界面上更新
					nCurrentRow=Integer.parseInt(v.getTag().toString());	
					String strWzbh=listItem.get(nCurrentRow).get("bh").toString();
			    	String strSellerBh=listItem.get(nCurrentRow).get("sellerbh").toString();
					String strDj=listItem.get(nCurrentRow).get("dj").toString();
					String strSl=listItem.get(nCurrentRow).get("sl").toString();
			    	String strJe=listItem.get(nCurrentRow).get("je").toString();
			    	// The minus button does nothing at quantity "1", so this button never takes a
			    	// quantity below one.
			    	if(strSl.equals("1"))
					{
						return;
					}
			    	int nNewSl=Integer.parseInt(strSl)-1;
			    	// Mirrors the plus case: sl "3", je "7.50" and dj "2.50" become sl 2 and je
			    	// "5.00", and a selected row takes 2.50 off the total.
			    	double nNewJe=Double.parseDouble(strJe)-Double.parseDouble(strDj);
					listItem.get(nCurrentRow).put("sl",Integer.toString(nNewSl));
					listItem.get(nCurrentRow).put("je",df.format(nNewJe));
					listItem.get(nCurrentRow).put("sllist","数量:"+Integer.toString(nNewSl));
					listItem.get(nCurrentRow).put("jelist","￥"+df.format(nNewJe));
					String strXz=listItem.get(nCurrentRow).get("xz").toString();
					if(strXz.equals("1"))
					{
						nSumJe-=Double.parseDouble(strDj);
					}					
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
					myDB.execSQL("update cart set sl=sl-1,je=je-dj where sellerbh=? and wzbh=?",new Object[]{strSellerBh,strWzbh});
					myDB.close();
					mHandler.sendEmptyMessage(7);					
				}       	
	        });	           
	        checkBoxXz.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					//切换该商品的选中状态
					nCurrentRow=Integer.parseInt(v.getTag().toString());
					String strXz=listItem.get(nCurrentRow).get("xz").toString();
					String strWzbh=listItem.get(nCurrentRow).get("bh").toString();
			    	String strSellerBh=listItem.get(nCurrentRow).get("sellerbh").toString();
			    	String strJe=listItem.get(nCurrentRow).get("je").toString();
					// Toggles the row's xz and moves its current je into or out of the total.
					if(strXz.equals("0"))
					{
						nSumJe+=Double.parseDouble(strJe);
						listItem.get(nCurrentRow).put("xz","1");
						strXz="1";
					}
					else
					{
						nSumJe-=Double.parseDouble(strJe);
						listItem.get(nCurrentRow).put("xz","0");
						strXz="0";
					}
					SQLiteDatabase myDB=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);
					// strXz is set to "0" or "1" by the branches above before it is joined into
					// the SQL.
					myDB.execSQL("update cart set xz="+strXz+" where sellerbh=? and wzbh=?",new Object[]{strSellerBh,strWzbh});
					myDB.close();
					textSumJe.setText(df.format(nSumJe)+"元");
				}       	
	        });	   	        	  	        
	        // The checkbox state is set from the map on every bind, since a recycled view may
	        // still show another row's state.
	        if(listItem.get(position).get("xz").toString().equals("0"))
	        {
	        	checkBoxXz.setChecked(false);
	        }
	        else
	        {
	        	checkBoxXz.setChecked(true);
	        }
              
	        return view;
	    }
    } 

	/**
	 * Empty because pull refresh and load more are disabled in onCreate.
	 */
	@Override
	public void onRefresh() {
	}
	@Override
	public void onLoadMore() {
	}	
}
