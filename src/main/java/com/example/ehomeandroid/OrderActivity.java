/*
 * Shows an order screen built from the local SQLite cart rows marked xz=1, then submits the order
 * to the server and hands payment to PayActivity. onCreate calls updateCart, and its worker thread
 * refreshes or deletes those rows from the server's reply before posting message 1. Message 1 runs
 * ListZl, whose worker thread builds listItemPage and the nSumJe/nSumYf totals. Message 3 then
 * copies that page into listItem for the adapter and sets bGetXsdg-dependent submission free.
 * saveOrder posts the order, and on success sets bCartBuy and relabels the button so the next
 * press calls payOrder. onActivityResult clears the selected rows once payment returns "1".
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as the list's XListView listener, though onRefresh and onLoadMore do nothing
 * here.
 */
public class OrderActivity extends Activity implements XListView.IXListViewListener
{
	MyListView listViewZl;
	ScrollView scrollView;
	private Handler mHandler;
	MyAdapter listItemAdapter;
	/**
	 * Filled only by the worker thread in ListZl. It is copied into listItem on the UI thread in
	 * message 3, so the adapter never reads a list that is still being built.
	 */
	ArrayList<HashMap<String, Object>> listItemPage = new ArrayList<HashMap<String, Object>>();
	/**
	 * Backs MyAdapter and is the source saveOrder reads when it builds the goods JSON, so an empty
	 * listItem blocks submission.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();			
	/**
	 * Set by the item click handler only when the clicked position is inside listItem.
	 */
	int nCurrentRow;  //当前行
	int nScreenWidth;
	int nScreenHeight;
	int nTotalPage;
	int nCurrentPage;
	/**
	 * nSumJe and nSumYf are written by the ListZl thread. nSumAmount is derived from them only in
	 * message 3 and is what payOrder and saveOrder send as the amount.
	 */
	double nSumAmount,nSumJe,nSumYf;
	String strImageURI;
	/**
	 * Filled from the server's sOrderBh reply in saveOrder and passed to PayActivity; it stays ""
	 * until a save response is parsed.
	 */
	String strOrderBh;
	/**
	 * bCartBuy turns true after a successful save, which locks address editing and makes
	 * close/back delete the selected rows. bGetXsdg turns true once ListZl has finished totals,
	 * and saveOrder refuses to run before that. bCartPay is set after a completed payment.
	 */
	boolean bCartBuy,bCartPay,bGetXsdg;
	MyApplication myApp;//获取全局对象
	TextView textTitle,textSjAddress,textSjPhone,textSjName,textSumJe,textSumYf,textSumAmount;
	Dialog waitDialog;
	/**
	 * Two fixed decimals, e.g. 12.5 becomes "12.50". It is used both for display and for the dj,
	 * je, yf and amount values sent to the server, so those travel as strings.
	 */
	DecimalFormat df = new DecimalFormat("0.00");//格式化小数 
	Button buttonBuy;
	
	@SuppressWarnings("unchecked")
	@Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		
		// Lets all operations run on the main thread for these API levels. saveOrder depends on
		// this, because it executes its HTTP post directly inside a click handler.
		if (Build.VERSION.SDK_INT > 13) {  
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().  permitAll().build();  
		    StrictMode.setThreadPolicy(policy);   
		}
		
		// The application object supplies the receiver fields, the database path, the server
		// address, the login code and the two threshold strings used in ListZl.
		myApp=(MyApplication)getApplication();//获取全局变量
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);//滚动区域
		textSjName=(TextView) findViewById(R.id.textViewSjname);
		textSjPhone=(TextView) findViewById(R.id.textViewSjphone);
		textSjAddress=(TextView) findViewById(R.id.textViewSjaddress);
		
		textSjName.setText(myApp.getSjName());
		textSjPhone.setText(myApp.getSjPhone());
		textSjAddress.setText(myApp.getSjAddress());
		
		// Keys map to view ids by position. Integer logo values are shown as drawable resources
		// and other values by their string form, so the file Uri from returnBitMap shows the
		// cached image.
		listItemAdapter = new MyAdapter(this,listItem,R.layout.itemorder,
	        	  new String[] {"mc","sellerlist","gglist","dwlist","djlist","sllist","jelist","logo"},
	        	  new int[] {R.id.textViewItemMc,R.id.textViewItemSeller,
		        			 R.id.textViewItemGg, R.id.textViewItemDw,
		        			 R.id.textViewItemDj, R.id.textViewItemSl,
		        			 R.id.textViewItemJe, R.id.imageLogo}
		); 
		
		Bundle bundle = null;
		bundle = getIntent().getExtras();

		nCurrentPage = 1; 
		bCartBuy=false;
		bCartPay=false;
		bGetXsdg=false;
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("订单信息");
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth=dm.widthPixels;
		nScreenHeight=dm.heightPixels;
		
		
		
		// Totals start at zero and the labels below show "0.00元" until message 3 fills in the
		// computed values.
		nSumJe=0;
		nSumYf=0;
		strOrderBh="";
		
		textSumAmount=(TextView) findViewById(R.id.textSumAmount);
		textSumJe=(TextView) findViewById(R.id.textSumJe);
		textSumYf=(TextView) findViewById(R.id.textSumYf);
		
		textSumJe.setText("0.00元");
		textSumYf.setText("0.00元");
		textSumAmount.setText("0.00元");
		
		System.out.println("1");
		
		
		// Created on the UI thread in onCreate, so every case runs there and may touch views.
		// Message 1 comes from updateCart when it finishes, 2 from updateCart on failure, 3 from
		// ListZl on success and 4 from ListZl on failure. After message 2, ListZl is not started,
		// so the list stays empty and bGetXsdg stays false.
		mHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) 
	            {
	            	switch (msg.what) 
	            	{
                		case 1:
                			textTitle.setText("订单信息");
                			ListZl();
                			break;
                		case 2:
                            Toast.makeText(OrderActivity.this, "同步更新时出现错误!", Toast.LENGTH_LONG).show();
                            break;	
                		case 3:
               			
                			if (waitDialog!=null) 
                	        {
                	        	waitDialog.cancel();
                	        }  
                		
                			// Example: nSumJe 58.00 and nSumYf 5.00 give nSumAmount 63.00, shown
                			// as "63.00元".
                			nSumAmount=nSumJe+nSumYf;
    		 		    	
    		 		    	textSumJe.setText(df.format(nSumJe)+"元");
    		 		    	textSumYf.setText(df.format(nSumYf)+"元");
    		 		    	textSumAmount.setText(df.format(nSumAmount)+"元");
                		
    		 		    	// Swapping the contents here, on the UI thread, keeps the adapter's
    		 		    	// list in step with notifyDataSetChanged.
    		 		    	listItem.clear();
    		 		    	listItem.addAll(listItemPage);
    		 		    
    		 		    	listItemAdapter.notifyDataSetChanged();
                			
    		 		    	// Queued rather than called directly, so the scroll runs after this
    		 		    	// message has been handled and the list change has been applied.
    		 		    	mHandler.post(new Runnable() {
    		                    @Override
    		                    public void run() {
    		                    	scrollView.fullScroll(ScrollView.FOCUS_UP);
    		                    }
    		                });	
    		 		    
                			break;
        				case 4:
        					if (waitDialog!=null) 
            	            {
            	        	    waitDialog.cancel();
            	            }  
            		
        					Toast.makeText(OrderActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
        					break;
                		default:
                			break;
	            	}	
	            super.handleMessage(msg);
	          }
	     	}; 
		
	     ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft); 
		 buttonClose.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v) 
					{						
						 // Once an order has been saved, closing removes the purchased rows from
						 // the cart and reports RESULT_OK to the caller. Closing before that
						 // leaves the cart untouched.
						 if (bCartBuy)
						 {							 
						     // The database is opened by path for each use and closed right after,
						     // so no connection is held by the activity.
						     SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);//新建立和数据库建立链接
							 
								db.execSQL("delete from cart where xz=1");
								db.close();
							 
							 
							setResult(RESULT_OK);	
						 }
						finish();
					}
		 });
		 
		 buttonBuy=(Button) findViewById(R.id.buttonBuy);
		 buttonBuy.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// The label decides the action. saveOrder changes it to "在线支付" after a
					// successful save, so later presses go to payOrder.
					if (buttonBuy.getText().equals("提交订单"))
					{
					    saveOrder();
					}
					else
					{
						payOrder();						
					}
				}
		 });
	
    	 listViewZl =(MyListView)findViewById(R.id.listViewZl);  		 			
		 listViewZl.setAdapter(listItemAdapter);		 
		 listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		 {
         
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,long id) 
        	{
        		  // Clicks at positions outside listItem are ignored and only logged.
        		  if (position>= listItem.size())
        		  {
        				  System.out.println("found index>size error");
        		  } 
        		  else
        		  {
        			nCurrentRow=position;  
                  }
        	}
          });
        
    //点击更多修改收货地址信息
    ImageView buttonShdz = (ImageView) findViewById(R.id.imageViewMore);   
    buttonShdz.setOnClickListener(new ImageView.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// The address can be changed only before an order has been saved. The result returns
			// under request code 101.
			if (!bCartBuy)
			{
			    Intent intent = new Intent();
			    intent.setClass(OrderActivity.this, SelDzActivity.class);
			    startActivityForResult(intent, 101);		
			}
		}
    });

        
    // This status title stays until message 1 resets it, and on failure (message 2) it stays as it
    // is.
    textTitle.setText("订单信息同步更新中...");
        
    // Starts the chain updateCart → message 1 → ListZl → message 3 that fills the screen.
    updateCart();    //通过手机的sailwz中的ID，去服务器端更新商品数量,价格,和判断是否上架  	
 }
    
  /**
   * Shows a wait dialog and loads the selected cart rows on a worker thread. Message 3 or 4 later
   * cancels the dialog on the UI thread.
   */
  public void ListZl()
  {
	       
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();		 

		new Thread()
		{	    
		     public void run() 
		     {
		    	try {
					SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);//新建立和数据库建立链接

					
					// Totals are reset on each run, so calling ListZl again does not add to
					// earlier sums.
					nSumJe=0;
					nSumYf=0;
					double nSellerJe;
		    	    nSellerJe=0;
		    	    String strPrvSellerbh="";
		    	    
					listItemPage.clear();  //清除所有行		
					
					// Ordering by sellerbh keeps each seller's rows next to each other. The
					// per-seller grouping below depends on that, since it closes a group whenever
					// the seller code changes.
					Cursor c=db.rawQuery("select id,wzbh,wzmc,gg,dw,dj,sl,je,sellerbh,sellermc,sellerphone,payrb,photo " +
							             "from cart where xz=1 order by sellerbh", null);
					// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop
					// body never runs.
					c.moveToFirst();
					while (!c.isAfterLast())
					{    	    				       		
		        		HashMap<String, Object> map = new HashMap<String, Object>();
		        		
		        		map.put("id",c.getString(0));
						map.put("mc",c.getString(2));
						map.put("bh",c.getString(1));
						map.put("gg",c.getString(3));
						
						map.put("dw",c.getString(4));
						map.put("dj",df.format(c.getDouble(5)));
						map.put("sl",c.getString(6));
						map.put("je",df.format(c.getDouble(7)));
						map.put("sellerbh",c.getString(8));
						map.put("sellermc",c.getString(9));
						
						map.put("photo",c.getString(12));
						
						
						// The per-seller rule runs only when both threshold strings are non-empty.
						// Each is parsed with Double.parseDouble, so a non-numeric value throws,
						// is caught below and becomes message 4.
						if (!myApp.getZgjQsJe().equals("")&&!myApp.getZgjYfJe().equals(""))
						{
							String strOrgSellerbh= c.getString(8).trim();
							
							// The first row starts the first seller group.
							if (strPrvSellerbh.equals(""))
					    	{
					    		strPrvSellerbh=strOrgSellerbh;
					    	}
							
					    	// Example with thresholds 50 and 5: seller A rows je 30 and 10 reach
					    	// nSellerJe 40. Then a seller B row je 60 closes A, and since 40 < 50,
					    	// nSumYf becomes 5. B's group starts at 60.
					    	if (strPrvSellerbh.equals(strOrgSellerbh)) //相同商家
					    	{
					    		nSellerJe+=c.getDouble(7);					    		
					    	}
					    	else
					    	{
					    		// A group below the getZgjQsJe threshold adds one getZgjYfJe
					    		// amount to nSumYf; a group at or above it adds nothing.
					    		if (nSellerJe < Double.parseDouble(myApp.getZgjQsJe()))
					    		{
					    	       nSumYf=nSumYf+Double.parseDouble(myApp.getZgjYfJe());
					    		}
					    		strPrvSellerbh=strOrgSellerbh;
					    		nSellerJe=c.getDouble(7);
					    	}		
						}
						
						// nSumJe adds the raw je doubles, so rounding happens only when df formats
						// the totals.
						nSumJe=nSumJe+c.getDouble(7);
						
					    // The labelled "...list" strings are only for display. saveOrder reads the
					    // raw keys (bh, mc, gg, dw, dj, sl, je, sellerbh, photo) instead.
					    map.put("bhlist","编号:"+c.getString(1));
					    map.put("gglist","规格:"+c.getString(3));
					    map.put("dwlist","单位:"+c.getString(4));
					    map.put("djlist","单价:"+df.format(c.getDouble(5)));
					    map.put("sllist","数量:"+c.getString(6));
					    map.put("jelist","￥"+df.format(c.getDouble(7)));
					    map.put("sellerlist","商家:"+c.getString(9));
					    						    
					    //获取图片
					    String strFileName=c.getString(12).trim();
				        // The image URL is the server address, then /sailwzfj/, then the trimmed
				        // seller code, then the file name.
				        String strUrl=myApp.getServerIp()+"/sailwzfj/"+c.getString(8).trim()+"/"+strFileName;
				        
					    if (strFileName.equals(""))
					    {
					    	map.put("logo",R.drawable.nophoto);
					    }
					    else
					    {
					        // This call runs on the worker thread and may download over the
					        // network. A null result leaves the row without a usable image.
					        map.put("logo",returnBitMap(strUrl,"sailwzfj",strFileName));
					    }	
					    
						listItemPage.add(map);
						c.moveToNext();			
					}
					c.close();
					
					db.close();
					
					// The last seller group has no following row to close it, so it is checked
					// here after the loop.
					if (!myApp.getZgjQsJe().equals("")&&!myApp.getZgjYfJe().equals(""))
					{
						if (nSellerJe < Double.parseDouble(myApp.getZgjQsJe()))
			    		{
			    	        nSumYf=nSumYf+Double.parseDouble(myApp.getZgjYfJe());
			    		}
					}
					
					// Set only after every row and both totals are done, which is what saveOrder
					// waits for.
					bGetXsdg=true;
					
					mHandler.sendEmptyMessage(3);
		    	  }
		    	  catch (Exception e) 
		    	  {
		    		e.printStackTrace();
		    		mHandler.sendEmptyMessage(4);
		    	  }
		     }
		}.start();
	}
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
  }
    
  /**
   * Returns a file Uri for filename cached under external storage in wuyequan/dir, downloading url
   * first when the file is missing. It returns null when storage is not mounted, when either path
   * resolves outside that folder, or when the download fails.
   */
  public Uri returnBitMap(String url,String dir,String filename)
  {
        String strDir = Environment.getExternalStorageDirectory().getPath();
        Uri uri=null;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
        	 File mars_file= new File(strDir+"/wuyequan/"+dir);
        	 if(!mars_file.exists()) 
        	 {
        	     mars_file.mkdirs();
        	 }
        	 
        	 File file = new File(strDir+"/wuyequan/"+dir+"/"+filename);
        	 boolean bInDir;
        	 try
        	 {
        		 // Both the final path and the temporary "tmp" path must resolve inside the cache
        		 // folder. Example: filename "../a.jpg" resolves to wuyequan/a.jpg, which fails
        		 // the check and yields null.
        		 bInDir = isWithinDir(mars_file, file)
        				 && isWithinDir(mars_file, new File(strDir+"/wuyequan/"+dir+"/tmp"+filename));
        	 }
        	 catch (IOException e)
        	 {
        		 bInDir = false;
        		 e.printStackTrace();
        	 }
        	 if (!bInDir)
        	 {
        		 uri = null;
        	 }
        	 else if (file.exists())
        	 {
        		 // A file already in the cache is reused without any network access.
        		 uri = Uri.fromFile(file); 
        	 }
        	 else
        	 {        		
	             HttpURLConnection conn = null;
	             InputStream is = null;
	             FileOutputStream fos = null;
	             try 
	             {
		             URL myFileUrl  = new URL(url);
		             conn = (HttpURLConnection) myFileUrl.openConnection();
		             // The connection attempt gives up after 5000 ms, and the IOException path
		             // below then returns null.
		             conn.setConnectTimeout(5000);		
		             conn.setDoInput(true);
		             conn.connect();
	                
		             // Data is written to a "tmp"-prefixed file and renamed only after the copy
		             // loop ends. A partial download therefore never appears under the final name
		             // that file.exists() checks.
		             File filetmp = new File(strDir+"/wuyequan/"+dir+"/tmp"+filename);  			 	
		             is = conn.getInputStream();
		             fos = new FileOutputStream(filetmp);
	                
		             byte[] buffer = new byte[1024];  
		             int len = 0;
		             // Copies in 1024-byte chunks until read returns -1 at end of stream.
		             while((len = is.read(buffer)) != -1) 
		             {  
		                 fos.write(buffer,0,len);
		             }  		                
		             is.close();  
		             fos.close();   
	                
		             filetmp.renameTo(file); 
		             uri = Uri.fromFile(file); 	        
	             } 
	             catch (IOException e) 
	             {
	            	 uri = null; 
	                 e.printStackTrace();
	             }
	             finally
	             {
	            	 // Closes the streams and disconnects even when an exception skipped the
	            	 // explicit closes above. Errors while closing are ignored.
	            	 try { if (is != null) is.close(); } catch (IOException e) { }
	            	 try { if (fos != null) fos.close(); } catch (IOException e) { }
	            	 if (conn!=null)
	            	 {
	            		 conn.disconnect();
	            	 }
	             }
            }
        }
        else
        {
        	// This method runs on ListZl's worker thread, so the Toast is posted to the UI thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(OrderActivity.this,"请先安装好SD卡",Toast.LENGTH_LONG).show();
        		}
        	});
        	uri = null; 
        }
        return uri;
   }

  /**
   * Compares canonical paths, with ".." and symbolic links resolved. The separator appended to the
   * base keeps a sibling such as dir "abc" from matching a path under "abcd".
   */
  private static boolean isWithinDir(File dir, File f) throws IOException
  {
        String strBase = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(strBase);
  }
    
  @Override
  public void onRefresh() {
		
  }

  @Override
  public void onLoadMore() 
  {
	
  }   
  
  /**
   * Passes the order number and the formatted nSumAmount, e.g. "63.00". PayActivity's answer
   * arrives in onActivityResult under request code 201.
   */
  public void payOrder() //结算
  {		
	    Intent intent = new Intent();
 	    Bundle bundle = new Bundle();
 	    bundle.putString("OrderBh",strOrderBh);
 	    bundle.putString("OrderJe",df.format(nSumAmount));
 	    intent.putExtras(bundle);
 	    intent.setClass(OrderActivity.this, PayActivity.class);
 	    startActivityForResult(intent, 201); 		    

  }
  
  /**
   * Checks run in order: data loaded (bGetXsdg), at least one item, a login code other than the
   * literal "wuyequan", and then a confirmation dialog. Only the "是" button goes on to build and
   * post the order.
   */
  public void saveOrder()
  {
	 
		if (!bGetXsdg)
		{
        	new XksoftAlertDialog(this).builder()
				  .setTitle("提示")
		          .setMsg("亲！数据正在更新同步中，请稍候再试！")
		          .setPositiveButton("确定",null).show();
		}
		else
		{
			if (listItem.size()<1)
			{
				new XksoftAlertDialog(this).builder()
			    .setTitle("提示")
	            .setMsg("亲！还没从购物车中选择商品呢！")
	            .setPositiveButton("确定",null).show();	
			}
			else
			{
				if (myApp.getLoginBh().equals("wuyequan"))
				{
					new XksoftAlertDialog(this).builder()
				    .setTitle("提示")
		            .setMsg("当前用户不允许提交订单！")
		            .setPositiveButton("确定",null).show();	
				}
				else
				{			
				    XksoftAlertDialog builderCheck = new XksoftAlertDialog(this).builder();
					builderCheck.setTitle("提示");
					builderCheck.setMsg("确认提交订单吗?");
					builderCheck.setPositiveButton("是", new View.OnClickListener() {
						    @Override
							public void onClick(View v) 
						    {
   		                    	   //生成json并调用服务端的xsdg.MobileSave
	                     	        JSONArray array = new JSONArray(); // 创建Json数组来装Json对象
	                     	  
	                     	        // One JSON object per displayed row. dj and je are the strings
	                     	        // already formatted by df, and sl is the cursor string.
	                     	        for (int i = 0; i < listItem.size(); i++) 
	                     	        { 
	                     	            JSONObject jsonobject = new JSONObject(); // 创建Json对象  
	                     	            try 
	                     	            { 
	                     	               jsonobject.put("wzbh", listItem.get(i).get("bh").toString());
	                     	               jsonobject.put("wzmc", listItem.get(i).get("mc").toString());
	                     	               jsonobject.put("gg", listItem.get(i).get("gg").toString());
	                     	               jsonobject.put("dw", listItem.get(i).get("dw").toString());
	                     		           jsonobject.put("dj", listItem.get(i).get("dj"));
	                     		           jsonobject.put("sl", listItem.get(i).get("sl"));
	                     		           jsonobject.put("je", listItem.get(i).get("je"));
	                     		           jsonobject.put("sellerbh", listItem.get(i).get("sellerbh").toString());
	                     		           jsonobject.put("photo", listItem.get(i).get("photo").toString());
	                     	            } 
	                     	            catch (JSONException e) 
	                     	            { 
	                     	                 // A failed put is only logged, and the partly filled
	                     	                 // object is still added to the array.
	                     	                 e.printStackTrace(); 
	                     	            } 
	                     	            array.put(jsonobject);
	                     	        }
	                     	          
	                     	        String strGoodsJson=array.toString();
	                     	        
	                     	        String strSjName=textSjName.getText().toString();
	               		            String strSjPhone=textSjPhone.getText().toString();
	               		            String strSjAddress=textSjAddress.getText().toString();
	               		            
	               		            // If any receiver field is empty, SetShdzActivity is opened
	               		            // with blank extras under request 103. The matching alert
	               		            // below is also shown, and nothing is sent this time.
	               		            if (strSjName.equals("") || strSjPhone.equals("") || strSjAddress.equals(""))
	             		 	        {
	             		 	    		Intent intent = new Intent();
	                    	 		    Bundle bundle = new Bundle();
	                    	 		    bundle.putString("RecId","");
	                    	 		    bundle.putString("RecName","");
	                    	 		    bundle.putString("RecPhone","");
	                    	 		    bundle.putString("RecAddress","");
	                    	 		    intent.putExtras(bundle);
	                    	 		    intent.setClass(OrderActivity.this, SetShdzActivity.class);
	                    	 		    startActivityForResult(intent, 103);
	             		 	        }
	                    		
	               		     	    if (strSjName.equals(""))
	               		     	    {
	               		     	        new XksoftAlertDialog(OrderActivity.this).builder()
	               		                .setTitle("提示")
	               		                .setMsg("收货人不能为空！")
	               		                .setPositiveButton("确定",null).show();
	               		     	    }
	               		     	    else if (strSjPhone.equals(""))
	               		     	    {
	               		     	        new XksoftAlertDialog(OrderActivity.this).builder()
	               		                .setTitle("提示")
	               		                .setMsg("收货人电话不能为空！")
	               		                .setPositiveButton("确定",null).show();
	               		     	    }
	               		     	    else if (strSjAddress.equals(""))
	               		     	    {
	               		     	        new XksoftAlertDialog(OrderActivity.this).builder()
	               		                .setTitle("提示")
	               		                .setMsg("收货人地址不能为空！")
	               		                .setPositiveButton("确定",null).show();
	               		     	    }
	               		     	    else
	               		     	    {
		                		    	// The form fields the server action receives. bz is always
		                		    	// sent empty.
		                		    	BasicNameValuePair goods = new BasicNameValuePair("goods",strGoodsJson);
		                       		    BasicNameValuePair buyer = new BasicNameValuePair("buyer",myApp.getLoginBh());
		                     		    BasicNameValuePair sjname = new BasicNameValuePair("sjname",strSjName);
		               		            BasicNameValuePair sjphone = new BasicNameValuePair("sjphone",strSjPhone);
		               		            BasicNameValuePair sjaddress = new BasicNameValuePair("sjaddress",strSjAddress);
		               		            BasicNameValuePair veido = new BasicNameValuePair("bz","");
		               		            // The je, yf and amount values are df strings. amount
		               		            // comes from message 3, so it matches the totals shown on
		               		            // screen.
		               		            BasicNameValuePair sumtotal = new BasicNameValuePair("je",df.format(nSumJe));
		               		            BasicNameValuePair yf = new BasicNameValuePair("yf",df.format(nSumYf));
		               		            BasicNameValuePair amount = new BasicNameValuePair("amount",df.format(nSumAmount));
		               		            BasicNameValuePair plotbh = new BasicNameValuePair("plotbh",myApp.getPlotBh());
		               		        
		               		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		               		            nameValuePairs.add(goods);
		               		            nameValuePairs.add(buyer);
		               		            nameValuePairs.add(sjname);
		               		            nameValuePairs.add(sjphone);
		               		            nameValuePairs.add(sjaddress);
		               		            nameValuePairs.add(veido);
		               		            nameValuePairs.add(sumtotal);
		               		            nameValuePairs.add(yf);
		               		            nameValuePairs.add(amount);
		               		            nameValuePairs.add(plotbh);
		               		        
		                     	        String baseUrl =myApp.getServerIp()+"/xsdgAction!MobileSave.action";
		                     	        try
		                     	        {
		                     	            // The post is sent and answered synchronously on the
		                     	            // UI thread, which the StrictMode policy set in
		                     	            // onCreate allows.
		                     	            HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
					   	                    HttpPost httpPost = new HttpPost(baseUrl);
					   		                httpPost.setEntity(httpEntity);
				   	                        HttpClient httpClient = new DefaultHttpClient();
				   	                        HttpResponse httpResponse = httpClient.execute(httpPost);
				   	                        String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				   	                        // The connection manager is shut down only after the
				   	                        // body has been read into resultString.
				   	                        httpClient.getConnectionManager().shutdown();
				   	                        JSONObject jsonobjectTest=new JSONObject(resultString);
				   	                        
				   	                        // sOrderBh is read before sSuccess is checked. A reply
				   	                        // without either key makes getString throw, and the
				   	                        // catch below shows the failure toast.
				   	                        strOrderBh=jsonobjectTest.getString("sOrderBh");
				   	                        
				   	                        if (jsonobjectTest.getString("sSuccess").equals("true"))
				   	                        {
				   	                        	// After this, closing or pressing back deletes the
				   	                        	// selected cart rows, and the address can no longer
				   	                        	// be changed.
				   	                        	bCartBuy=true;
				   	                        	// The new label sends the next button press to
				   	                        	// payOrder instead of saveOrder.
				   	                        	buttonBuy.setText("在线支付");
				   	                        	
				   	                        	String strMsg="订单提交成功,当天20:30前下单,第二天9:30左右送达!\r\n是否在线支付？";
						            		    XksoftAlertDialog builder = new XksoftAlertDialog(OrderActivity.this).builder();
						    		  	 	    builder.setTitle("提示");
						    		  		builder.setMsg(strMsg);
						    		  		
						    		  		builder.setPositiveButton("是", new View.OnClickListener() {
				  		     			        @Override
			                                    public void onClick(View v) {
			  		     			        	payOrder();
			  		     			        }
			  		             	    });
						    		  		
											builder.setNegativeButton("否", null);
											
				  		                    builder.show();
				   	                        }
				   	                        else
				   	                        {
								            	String strMsg="订单提交失败，请重试!";
								            	AlertDialog.Builder dialog=new AlertDialog.Builder(OrderActivity.this);
				   	                            dialog.setTitle("提示");
				   	                            dialog.setIcon(android.R.drawable.ic_dialog_info);
										    	dialog.setMessage(strMsg);
				   					    		//设置回调函数
										    	dialog.setPositiveButton("确定",
										    		     new DialogInterface.OnClickListener() {
										    		@Override
								    		        public void onClick(DialogInterface dialog, int which)
										    		{
										    		   dialog.dismiss();
										    		   
										    		}
										    		});
				   	                        dialog.create().show();
								            }	                     	        
		                     	        }
		                     	        catch (Exception e)
		               		     	    	{
		                     	        	e.printStackTrace();
		                     	        	Toast.makeText(OrderActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
		               		     		}	
	               		     	    }  			     	  
						     }
						});
						builderCheck.setNegativeButton("否",null);
						builderCheck.show();		
				}
			}
	    }
	  
  }  
    
    /**
     * Only RESULT_OK results are handled. Requests 101 and 103 copy the Name, Phone and Address
     * extras into the receiver fields that saveOrder reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK)
		{   
			if (requestCode==101)  //修改收货地址信息
			{
				   Bundle b =data.getExtras();
				   textSjName.setText(b.getString("Name"));
				   textSjPhone.setText(b.getString("Phone"));
				   textSjAddress.setText(b.getString("Address"));
			}
			else if (requestCode==201)
			{
				// A PayOk value of "1" means payment completed. Any other value leaves the screen
				// open with the pay button still available.
				String strTmp=data.getExtras().getString("PayOk");
                if (strTmp.equals("1")) //支付完成，成功返回
                {
                	bCartPay=true;
                	// Hiding the button prevents a second payment before the activity finishes.
                	buttonBuy.setVisibility(View.INVISIBLE);
                	
                	//清除购物车中选择购买的商品
				    SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);//新建立和数据库建立链接						
		            // The paid rows are removed from the local cart, and RESULT_OK tells the
		            // caller the cart changed.
		            db.execSQL("delete from cart where xz=1");				
					db.close();
										
					setResult(RESULT_OK);
					finish();   //退出当前页面
                }																   
			}	
			else if (requestCode==103)  //如果当前没有收货人信息
			{
			   Bundle b =data.getExtras();
			   textSjName.setText(b.getString("Name"));
			   textSjPhone.setText(b.getString("Phone"));
			   textSjAddress.setText(b.getString("Address"));
			}
	   }		
	   super.onActivityResult(requestCode, resultCode, data);		
    }
    
    /**
     * Sends bh, sl and sellerbh for each selected cart row to the server. Each returned entry
     * either refreshes that row's data and price or deletes the row. Message 1 then starts ListZl;
     * any exception sends message 2 instead.
     */
    public void updateCart()    //通过手机的sailwz中的ID，去服务器端更新商品数量,价格,和判断是否上架
    {
    	   
       new Thread(){    //开启新的线程  	
				public void run() {
					SQLiteDatabase db=null;
					try {
						  db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);//新建立和数据库建立链接
				  
		  	              Cursor c=db.rawQuery("select id,wzbh,sl,sellerbh from cart where xz=1", null);
		  	        
		  				    JSONArray array = new JSONArray();
							c.moveToFirst();
							while (!c.isAfterLast())
			    	        {
								JSONObject jsonobject = new JSONObject(); 
								
								 try 
								 { 
									jsonobject.put("bh", c.getString(1));
									jsonobject.put("sl", c.getString(2));
									jsonobject.put("sellerbh", c.getString(3));
								 }
								 catch (JSONException e) 
								 {	                    
					                 e.printStackTrace(); 
								 } 
								 array.put(jsonobject); 							
								 c.moveToNext();	
							}
							c.close();
							
				            // An empty selection skips the network call and goes straight to
				            // message 1, so the screen still loads (with no items).
				            if (array.length()<1)
							{
				            	 db.close();
				            	 mHandler.sendEmptyMessage(1);
				            	 return;
							}
							else
							{
								String strGoodsJson=array.toString();
					              
								BasicNameValuePair goods = new BasicNameValuePair("goods",strGoodsJson);
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(goods);
				          
								String baseUrl =myApp.getServerIp()+"/sailwzAction!MobileUpdate.action";
								HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
								HttpPost httpPost = new HttpPost(baseUrl);
								httpPost.setEntity(httpEntity);
								HttpClient httpClient = new DefaultHttpClient();
								HttpResponse httpResponse = httpClient.execute(httpPost);
								
								String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
								httpClient.getConnectionManager().shutdown();
						
								JSONArray jsonArray = new JSONArray(resultString); //将json字符串封装到一个数组中
						
								for(int i = 0 ; i < jsonArray.length() ; i++){
									JSONObject jsonobject= jsonArray.getJSONObject(i);
									String strTmpWzbh=jsonobject.getString("bh");
									String strTmpSellerBh=jsonobject.getString("sellerbh");
									String strTmpWzmc=jsonobject.getString("mc");
									String strTmpGg=jsonobject.getString("gg");
									String strTmpDw=jsonobject.getString("dw");
									String strTmpDj=jsonobject.getString("djs");
									String strTmpPayrb=jsonobject.getString("payrb");
									String strTmpPhoto=jsonobject.getString("photo");
									String strTmpOnsail=jsonobject.getString("onsail");
									
									// Only an onsail value equal to "是" keeps the row; any other
									// value deletes it. The update and delete match on sellerbh
									// and wzbh alone, so rows with xz other than 1 and the same
									// keys are affected too.
									if (strTmpOnsail.equals("是"))
									{							
									    // je is recomputed from the stored quantity and the new
									    // price, which is why djs is bound twice. Example: sl 3
									    // and djs "4.5" give dj 4.5 and je 13.5.
									    db.execSQL("update cart set wzmc=?,gg=?,dw=?,dj=?,je=sl*?,payrb=?,photo=? where sellerbh=? and wzbh=?",
									    		   new Object[]{strTmpWzmc,strTmpGg,strTmpDw,strTmpDj,strTmpDj,strTmpPayrb,strTmpPhoto,strTmpSellerBh,strTmpWzbh});
									}
									else
									{
										db.execSQL("delete from cart where wzbh=? and sellerbh=?",
												   new Object[]{strTmpWzbh,strTmpSellerBh});
									}
								}
							}
				            
				            db.close();
				            
				            System.out.println("4");
				  	        mHandler.sendEmptyMessage(1);				
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// The database may be open when the exception occurs, so it is closed here
						// before reporting failure.
						if (db!=null && db.isOpen())
						{
							db.close();
						}
						mHandler.sendEmptyMessage(2);
					}
				}   
    	}.start();
    }
    
    /**
     * The count and item methods read the outer listItem directly rather than the list given to
     * the constructor. onCreate passes that same list object, so both refer to the same rows. Item
     * ids are just the positions.
     */
    public class MyAdapter extends SimpleAdapter{
        public MyAdapter(Context context,List<? extends Map<String,      
                ?>> data, int resource, String[] from, int[] to) 
               {             
                  super(context, data, resource, from, to);             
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
              
             @Override       
             public View getView(int position, View convertView, ViewGroup parent) {        
             // Binding is left entirely to SimpleAdapter.
             View view = super.getView(position, convertView, parent);  
                 return view;    
               }    

               }
    
 /**
  * Pressing back after a saved order deletes the selected cart rows and sets RESULT_OK, just like
  * the close button. The default key handling still runs afterwards, and it closes the activity.
  */
 @Override 
 public boolean onKeyDown(int keyCode, KeyEvent event) { 
     //监听返回按钮 
     if (keyCode == KeyEvent.KEYCODE_BACK && bCartBuy) 
     { 
    	 SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(myApp.getSysDB(),null);//新建立和数据库建立链接
		 
			db.execSQL("delete from cart where xz=1");
			db.close();
		 
		 
		setResult(RESULT_OK);	
     }
     return super.onKeyDown(keyCode, event); 
 } 
}
