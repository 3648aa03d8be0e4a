/*
 * Shows a paged list of fee notices fetched as JSON from the server, with an optional advertising
 * image above it, and lets the user open a notice, which may come back marked for deletion or as
 * paid. ListZl fetches one page on a worker thread, builds one map per row and posts the rows to
 * mHandler: message 3 replaces the list for page 1 and message 6 appends later pages. mHandler's
 * handleMessage is the only code that changes listItem, so the adapter's data is changed on the
 * main thread. A row click stores nCurrentRow and strId, which the later delete (5) and paid (2)
 * messages rely on after the detail screen returns.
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
import java.net.URLEncoder;
import java.text.DecimalFormat;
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
 * Implements the XListView listener so that pull-down and pull-up gestures arrive at onRefresh and
 * onLoadMore.
 */
public class SfdgActivity extends Activity implements XListView.IXListViewListener {
	private Handler mHandler;
	Dialog waitDialog;
    SimpleAdapter listItemAdapter; 
    XListView listViewZl;
	MyApplication myApp;
	/**
	 * Set from the clicked row and sent as the id parameter by SetDeleteFlag and Dgskjz.
	 */
	String strId;//缴费项目标识
	//访问Rest参数
	int nCurrentPage;//当前页
	/**
	 * Taken from iTotalPage in the last successful response; onLoadMore stops requesting once
	 * nCurrentPage reaches it, and it is 0 until the first response arrives.
	 */
	int nTotalPage;//总页次
    //记录当前行索引号
	int nCurrentRow;
	///////////////////////////////////////////////////////
    ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();;  
    String strImageURI;//从广告大图查看到大图
    /**
     * Written by the payGold worker thread from the server reply and read by message 8 to build
     * the toast text.
     */
    int nPayGold;//赚取的金币数
    
	TextView textTitle;//标题
	String strAd_Fj;
	String strAd_Url;
	String strAd_Dgbh;
	String strAd_Fjbig;
	/**
	 * In payGold, "2" rewards a given ad once ever on this device and "3" once per calendar day;
	 * any other value adds no local limit.
	 */
	String strAdPayGoldRb;
	String strMkmc;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_jftz);
	    // On API 14 and later, replaces the thread policy with one that permits everything, so
	    // StrictMode does not flag blocking work on the thread that calls this.
	    if (Build.VERSION.SDK_INT >= 14) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	    }	
		//获得全局变量
		myApp=(MyApplication) getApplication();
		//////////////////////////////////////////////////////////////////////////
        //获得变化前的变量值
		Bundle bundle = getIntent().getExtras();
		// Each of these extras is later compared with equals, so the starting Intent must supply
		// Ad_Fj, Ad_Url, Ad_Fjbig and AdPayGoldRb; a missing one throws a NullPointerException.
		strAdPayGoldRb=bundle.getString("AdPayGoldRb");
		strMkmc=bundle.getString("Mkmc");
		// Page numbering starts at 1; ListZl sends page 1 through message 3 and higher pages
		// through message 6.
		nCurrentPage=1;
		//生成动态数组，加入数据  
	    listItemAdapter = new SimpleAdapter(this,listItem,//数据源   
		        R.layout.itemsfdg,//ListItem的XML实现  
		        //动态数组与ImageItem对应的子项          
		        new String[] {"title","message","author","logo"},   
		        //ImageItem的XML文件里面的三个TextView,一个ImageView ID
		        new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo}
		    );
		strAd_Fj=bundle.getString("Ad_Fj");
		strAd_Url=bundle.getString("Ad_Url");
		strAd_Dgbh=bundle.getString("Ad_Dgbh");
		strAd_Fjbig=bundle.getString("Ad_Fjbig");
		nPayGold=0;
		//标题
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		final ImageView imageViewAd=(ImageView) findViewById(R.id.imageViewAd);
	    ///////////////////////////////////////////////////////////
	    mHandler = new Handler(){   			   			
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created in onCreate, so these cases run on the main thread;
                // worker threads only post message codes and row lists here.
                switch(msg.what){
                    case 1:
                    	if (msg.obj!=null) 
                            imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
                        break;
                    case 2://已缴款，更新当前行
                    	// Marks the last clicked row as paid by filling manjz and switching to the
                    	// paid icon, the same rule ListZl applies when manjz is non-empty.
                    	listItem.get(nCurrentRow).put("manjz", myApp.getLoginName());
                    	listItem.get(nCurrentRow).put("logo", R.drawable.sfdglogoyjz);
                    	listItemAdapter.notifyDataSetChanged();
                    	break;
                    case 3://循环列表
                        if (waitDialog != null) waitDialog.cancel();
                    	// Page 1 result: the old rows are dropped so a pull-down refresh shows
                    	// only fresh data.
                    	listItem.clear();
    		        	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    	listItemAdapter.notifyDataSetChanged();    	
                		listViewZl.stopRefresh();
                	    listViewZl.setRefreshTime(new JspCalendar().getDateTime());
        		    	break;
                    case 4://获取数据失败
                        if (waitDialog != null) waitDialog.cancel();
                        Toast.makeText(SfdgActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
                		listViewZl.stopRefresh();
                		// Both indicators are stopped because the failed request may have come
                		// from either a refresh or a load-more.
                		listViewZl.stopLoadMore();
        		    	break;
                    case 5://删除数据 
                    	// Removes the row that was clicked before the detail screen returned with
                    	// a delete result.
                    	listItem.remove(nCurrentRow);
            	        listItemAdapter.notifyDataSetChanged();
        		    	break;	
                    case 6:
                        if (waitDialog != null) waitDialog.cancel();
    		        	// Later pages are appended after the rows already shown.
    		        	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    	listItemAdapter.notifyDataSetChanged();    	
                		listViewZl.stopLoadMore();
        		    	break;
                    case 7://删除失败
                        Toast.makeText(SfdgActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
                        break;
                    case 8:
            			// Builds a toast from the ehometoast layout with a gold icon and the coin
            			// count in nPayGold.
            			Toast toast = new Toast(getApplicationContext());  
            			//导入布局
            			LayoutInflater inflater = getLayoutInflater();  
            			View layout = inflater.inflate(R.layout.ehometoast,null);  
            			ImageView img=(ImageView)layout.findViewById(R.id.imageLogo);
            			img.setImageResource(R.drawable.gold);
            			TextView txtMsg=(TextView)layout.findViewById(R.id.textViewItemMessage);
            			txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
            			toast.setDuration(Toast.LENGTH_SHORT);
            			toast.setView(layout);
            			toast.show();  
            			break;    
    		    	case 9://广告大图 
    		            //记录大图URL
    		    		strImageURI=msg.obj.toString();
    		    		// 把要传送的参数放入Intent中       
    		    		Intent intent = new Intent();  
    		    		// Hands the local URI of the large image to BrowPhotoActivity.
    		    		Bundle bundle = new Bundle();  
    		    		bundle.putString("ImageURI", strImageURI);  
    		    		intent.putExtras(bundle);  	
    		    		//数据传递完毕		    		
    		    		intent.setClass(SfdgActivity.this, BrowPhotoActivity.class);  
    		    		startActivity(intent);
    		    		break;
                }
                super.handleMessage(msg);
            }
         };
	    //下载并显示广告	
	    if (!strAd_Fj.equals("")) {	        	
        	new Thread() {
      	  		public void run() {
      	  			Message msg=new Message();
      	  	    	msg.what=1;
      	  	    	String strImageFj=myApp.getServerIp()+ "/adtffj/"+strAd_Fj;
      	  	    	msg.obj=returnBitMap(strImageFj,strAd_Fj);
      	  		    if (msg.obj!=null)
      	   	    		mHandler.sendMessage(msg);
            	}
        	}.start();
	    }        
	    else {
		    ViewGroup.LayoutParams para;
		    para = imageViewAd.getLayoutParams();
		    // A height of 0 hides the ad image while keeping the view in the layout.
		    para.height=0;
		    imageViewAd.setLayoutParams(para);
	    }
	    //响应广告
		imageViewAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                //查询广告累计赚取的金币数
		    	payGold() ;
				// A non-empty Ad_Url takes priority and opens in a viewer; otherwise a non-empty
				// Ad_Fjbig starts a download of the file named "big" followed by Ad_Fj, which also
				// becomes the cached file name.
				if (!strAd_Url.equals("")) {
					Intent intent=new Intent();
					intent.setData(Uri.parse(strAd_Url));
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					
				}
                else				
                	if (!strAd_Fjbig.equals("")) {
                		
               	    	new Thread() {
                      	  	public void run() {
                      	  		Message msg=new Message();
                      	  	    msg.what=9;
                      	  	    String strImageFj=myApp.getServerIp()+"/adtffj/big"+strAd_Fj;
                      	  	    msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);
                      	  		if (msg.obj!=null) mHandler.sendMessage(msg);
                        	}
                    	}.start();
                		
                	}    
			 }
		});	
	    //响应返回
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//关闭Activity
		    	finish();
			}
		});					
		//响应列表事件
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		//对列表的项进行监听
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,  long arg3) { 
			    // Positions are shifted by one, so position 1 maps to listItem index 0; positions
			    // outside the list, such as 0, are only logged.
			    int index=arg2-1;
				if (index<0 || index>=listItem.size()) {
					System.out.println("found index>size error");
				}
				else {	
					//获得列表行内容
			    	String strTitle=listItem.get(index).get("title").toString();
			    	String strMessage=listItem.get(index).get("message").toString();
			    	String strManjz=listItem.get(index).get("manjz").toString();
			    	strId=listItem.get(index).get("id").toString();
			    	String strRq=listItem.get(index).get("author").toString();
			    	// Saved before launching the detail screen because onActivityResult and
			    	// messages 2 and 5 act on this row.
			    	nCurrentRow=index;
			    	
			    	// 把要传送的参数放入Intent中       
		    		Intent intent = new Intent();  
			    	Bundle bundle = new Bundle();  
			    	bundle.putString("Mkmc", strMkmc);
			    	bundle.putString("Bh", listItem.get(index).get("bh").toString());
			    	bundle.putString("Id", listItem.get(index).get("id").toString());
			    	bundle.putString("Je", listItem.get(index).get("je").toString());
			    	bundle.putString("Title", strTitle);
			    	bundle.putString("Rq", strRq);
			    	bundle.putString("Message", strMessage);
			    	bundle.putString("Manjz", strManjz);
			    	bundle.putString("Info", listItem.get(index).get("info").toString());
		    		intent.putExtras(bundle);  	
		    		//数据传递完毕		    		
		    		intent.setClass(SfdgActivity.this, BrowSfdgActivity.class);  
		    	    // Request code 100 is the only one onActivityResult handles.
		    	    startActivityForResult(intent,100); 
				}    	 
			}  
		});  
		//////////////////////////////////////////////////////////
		ListZl();
	}
//	接入支付宝调用服务
//	根据列表行生成订单信息
	private String getOrderInfo(int curidx) {
		
		
		// 订单
		StringBuilder sb =new StringBuilder();
		
		// 商户网站唯一订单号*
		sb.append("out_trade_no=\""); 
		// Order number is "S", then bh, "-" and id; for example bh "A01" and id "7" give "SA01-7".
		String tmpbh="S"+listItem.get(curidx).get("bh")+"-"+listItem.get(curidx).get("id").toString();
		sb.append(tmpbh); 
		// 商品名称* 
		sb.append("\"&subject=\""); 
		sb.append(listItem.get(curidx).get("title")); 
		// 商品详情* 
		sb.append("\"&body=\""); 
		sb.append(listItem.get(curidx).get("info")); 
		// 商品金额* 
		sb.append("\"&total_fee=\""); 
		sb.append(listItem.get(curidx).get("je")); 
		sb.append("\"&notify_url=\"");
		sb.append(URLEncoder.encode("http://www.propertyapp.example/alipayNotify.jsp"));
		sb.append("\"&service=\"mobile.securitypay.pay");
	    sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&payment_type=\"1");
		sb.append("\"&it_b_pay=\"1d");
		sb.append("\"");
		// Each value is wrapped in double quotes and pairs are joined with &, giving a single
		// order string for the row at curidx.
		return new String(sb);		
	}
    //接收从缴费详情页返回的值
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Only request 100 with RESULT_OK is handled: Rb "1" starts a server-side delete, Rb "2"
        // marks the row paid locally without a server call; the result extras must contain Rb.
        if (resultCode==RESULT_OK && requestCode==100) { 
    		Bundle bundle = data.getExtras();		
    		String strRb=bundle.getString("Rb");
			//删除
    		if (strRb.equals("1")) {
    			SetDeleteFlag();//删除处理
    		}
			//已经缴款
			else {
				if (strRb.equals("2")) {
		    	    //发送消息处理
		    	    mHandler.sendEmptyMessage(2);					
				}
			}
        } 
        super.onActivityResult(requestCode, resultCode, data); 
    }		
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //循环列表数据
	public void ListZl() { 
		//开启一个线程
		new Thread() { 
			public void run() {
				try {
					////////////////////////////////////////////////////////////
					//返回JSON格式  
					String baseUrl=myApp.getServerIp()+"/sfdgAction!MobileList.action?";
					//数据
					baseUrl=baseUrl+"plotbh="+myApp.getPlotBh();
					baseUrl=baseUrl+"&loginbh="+myApp.getLoginBh();
					baseUrl=baseUrl+"&pageindex="+Integer.toString(nCurrentPage);
					
					//整个项目提交的URL
				    HttpGet httpGet = new HttpGet(baseUrl); 	    	  
				    //实例化HttpClient对象  
				    HttpClient httpClient = new DefaultHttpClient();  
				    //取得HttpResponse 
				    HttpResponse httpResponse =  httpClient.execute(httpGet);  
				    //取得返回的字符串 
				    String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 	    
				    httpClient.getConnectionManager().shutdown();
				    //首先转化成一个JSONObject实例  
				    JSONObject jsonobjectTest = new JSONObject(resultString);  
				    ///////////////////////////////////////////////////
				    nTotalPage=jsonobjectTest.getInt("iTotalPage");
				    nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
				    /////////////////////////////////////////////////////////////////////////
					///////////////////////////////////////////////////////////////////////
				    JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");
					String strId,strTitle,strMessage,strInfo,strAuthor,strManjz;
				    //新建列表
				    ArrayList<HashMap<String, Object>> pageItems=new ArrayList<HashMap<String, Object>>();
				    //循环刷新列表
					for (int i=0;i<jsonArray.length();i++) {
						JSONObject jsonobject=jsonArray.getJSONObject(i);  
						strId=Integer.toString(jsonobject.getInt("id"));
						strTitle=jsonobject.getString("sfrb").trim();
						DecimalFormat df00 = new DecimalFormat("0");
						// Message and info text depend on the fee type: water and electricity show
						// meter readings with tonnes or kWh, property and energy fees show a
						// period, months and area, repair fees show a date and repair number, and
						// any other type shows period, months and unit price.
						if (strTitle.equals("水费")) {
							strMessage="起止表数:"+jsonobject.getString("rqstart").trim()+" 至 "+jsonobject.getString("rqend").trim()+"\r\n数量:"+jsonobject.getString("sls")+" 吨\r\n单价:"
									  +jsonobject.getString("djs")+" 元/吨\r\n金额:"+jsonobject.getString("jes")+"元";
						    strInfo="房号:"+jsonobject.getString("khbh").trim()
						    		+",起止表数:"+jsonobject.getString("rqstart").trim()+"至"+jsonobject.getString("rqend").trim()
						    		+",数量:"+jsonobject.getString("sls")+" 吨,单价:"+jsonobject.getString("djs")+" 元/吨,金额:"+jsonobject.getString("jes")+"元";  	    		
						} else {
							if (strTitle.equals("电费")) {
								strMessage="起止表数:"+jsonobject.getString("rqstart").trim()+" 至 "+jsonobject.getString("rqend").trim()+"\r\n数量:"+jsonobject.getString("sls")+" 度\r\n单价:"
										  +jsonobject.getString("djs")+" 元/度\r\n金额:"+jsonobject.getString("jes")+"元";
							    strInfo="房号:"+jsonobject.getString("khbh").trim()
							    		+",起止表数:"+jsonobject.getString("rqstart").trim()+"至"+jsonobject.getString("rqend").trim()
							    		+",数量:"+jsonobject.getString("sls")+" 度,单价:"+jsonobject.getString("djs")+" 元/度,金额:"+jsonobject.getString("jes")+"元";  	    		
							} else
								if (strTitle.equals("物业费")||strTitle.equals("能耗费")) {
									strMessage="起止日期:"+jsonobject.getString("rqstart").trim()+" 至  "+jsonobject.getString("rqend").trim()+"\r\n月数:"+jsonobject.getString("sls")+"\r\n面积:"
											  +jsonobject.getString("mzs")+" 平方\r\n单价:"+jsonobject.getString("djs")+" 元/平方\r\n金额:"+jsonobject.getString("jes")+"元";
								    strInfo="房号:"+jsonobject.getString("khbh").trim()
								    		+",起止日期:"+jsonobject.getString("rqstart").trim()+"至 "+jsonobject.getString("rqend").trim()
								    		+",月数:"+jsonobject.getString("sls")+",面积:"+jsonobject.getString("mzs")+" 平方,单价:"+jsonobject.getString("djs")+" 元/平方,金额:"+jsonobject.getString("jes")+"元";  	    		
									
								} else 
									if(strTitle.equals("维修费")){
										strMessage="日期:"+jsonobject.getString("rqzd").trim()+"\r\n维修单号:"+jsonobject.getString("ysdbh").trim()
												  +"\r\n金额:"+jsonobject.getString("jes")+"元";
									    strInfo="房号:"+jsonobject.getString("khbh").trim()
									    		+",日期:"+jsonobject.getString("rqzd").trim()
									    		+",维修单号:"+jsonobject.getString("ysdbh").trim()+",金额:"+jsonobject.getString("jes")+"元";  	    		
										
									} else {
								    	strMessage="起止日期:"+jsonobject.getString("rqstart").trim()+" 至  "+jsonobject.getString("rqend").trim()+"\r\n月数:"+jsonobject.getString("sls")+"\r\n单价:"
								    			  +jsonobject.getString("djs")+" 元\r\n金额:"+jsonobject.getString("jes")+"元";
									    strInfo="房号:"+jsonobject.getString("khbh").trim()
									    		+",起止日期:"+jsonobject.getString("rqstart").trim()+"至"+jsonobject.getString("rqend").trim()
									    		+",月数:"+jsonobject.getString("sls")+",单价:"+jsonobject.getString("djs")+" 元,金额:"+jsonobject.getString("jes")+"元";  	    		
								    }
						}
						
						// Every row gets the notice date in the author field, shown as the third
						// line of the item.
						strAuthor="通知日期:"+jsonobject.getString("rqzd").trim();
						strManjz=jsonobject.getString("manjz").trim();  
						//定义动态数组的对象
				        HashMap<String,Object> map=new HashMap<String,Object>();   
				        //存入动态数组对象数据   
				        map.put("id", strId);
				        map.put("title",strTitle);   
				        map.put("message",strMessage);
				        map.put("info",strInfo);
				        map.put("author",strAuthor);
				        map.put("manjz", strManjz);
				        map.put("je", jsonobject.getString("jes"));
				        map.put("bh",jsonobject.getString("bh").trim()); 
				        //是否已经缴款 
				        if (!strManjz.equals("")) 
				            map.put("logo", R.drawable.sfdglogoyjz);
				        else map.put("logo", R.drawable.sfdglogonjz);
				        //加入动态数组中  
				        pageItems.add(map);
					}
					
					// The page number decides whether the UI replaces (3) or appends (6) the rows.
					if (nCurrentPage==1) 
		    	        //发送消息处理
		    	        mHandler.obtainMessage(3, pageItems).sendToTarget();
		    	    else
		    	    	mHandler.obtainMessage(6, pageItems).sendToTarget();
				}	        		        	        
			    catch(Exception e) {  
				   e.printStackTrace();   
	    	       // Undoes the increment from onLoadMore so the next pull-up retries the same
	    	       // page; for example, a failed load of page 3 leaves nCurrentPage at 2.
	    	       if (nCurrentPage>1) nCurrentPage--;
	    	       //发送消息处理
	    	       mHandler.sendEmptyMessage(4);			    	  
			    }
			}  
		}.start();  
	}
//删除数据，删除标志设置
public void SetDeleteFlag() { 
	//开启一个线程
	new Thread() { 
		// Success is judged only by the request completing without an exception; the response body
		// is not read.
		public void run() {
			try {
				//返回JSON格式  
				String baseUrl=myApp.getServerIp()+"/sfdgAction!MobileSetDeleteFlag.action?";
				//数据
				baseUrl=baseUrl+"id="+strId;
				
				//整个项目提交的URL
			    HttpGet httpGet = new HttpGet(baseUrl); 	    	  
			    //实例化HttpClient对象  
			    HttpClient httpClient = new DefaultHttpClient();  
			    //取得HttpResponse 
			    httpClient.execute(httpGet);  
			    httpClient.getConnectionManager().shutdown();
			    //发送消息处理
	    	    mHandler.sendEmptyMessage(5);
			}	        		        	        
		    catch(Exception e) {  
			   e.printStackTrace();   
			   mHandler.sendEmptyMessage(7);
		    }
		}  
	}.start();  
}  
//缴款，减费用金额，并将标志设为已缴
public void Dgskjz() { 
	//开启一个线程
	new Thread() { 
		public void run() {
			try {
				//获得用户进行缴费登记
				String strTmpName=URLEncoder.encode(URLEncoder.encode(myApp.getLoginName()+">支付宝","UTF-8"),"UTF-8");
				String baseUrl=myApp.getServerIp()+"/sfdgAction!MobileSkjz.action?id="+strId+"&plotbh="+myApp.getPlotBh()+"&loginbh="+myApp.getLoginBh()+"&loginname="+strTmpName;
				
				//整个项目提交的URL
			    HttpGet httpGet = new HttpGet(baseUrl); 
			    //实例化HttpClient对象  
			    HttpClient httpClient = new DefaultHttpClient();  
			    //取得HttpResponse 
			    httpClient.execute(httpGet);  
			    //发送消息处理
	    	    mHandler.sendEmptyMessage(2);
			}	        		        	        
		    catch(Exception e) {  
			   e.printStackTrace();   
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
	//////////////////////////////////////////////////////////////////////////
	//下载图像
	public Uri returnBitMap(String url,String filename) {
 	    Uri uri=null;	
	    String strDir=Environment.getExternalStorageDirectory().getPath();
        //SD卡可用
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			//目录不存在
			File mars_file=new File(strDir+"/wuyequan/adtffj");
			if (!mars_file.exists()) {
			    //生成下载用目录
			    mars_file.mkdirs();
			}
			//文件存在
			File file=new File(strDir+"/wuyequan/adtffj/"+filename);  
			// Files are matched by name only, so a file already present under this name is reused
			// instead of being downloaded again.
			if (file.exists()) {
		        uri=Uri.fromFile(file);  
			}
    		else {
    	        HttpURLConnection conn = null;
    	        InputStream is = null;
    	        FileOutputStream fos = null;
    	        try {
	  	            URL myFileUrl = new URL(url);
		  	        conn = (HttpURLConnection) myFileUrl.openConnection();
		  	        // Only the connection attempt is limited to 5000 ms.
		  	        conn.setConnectTimeout(5000);  
		  	        conn.setDoInput(true);
		  	        conn.connect();
		  	        //先生成一个临时文件
		  	        File filetmp=new File(strDir+"/wuyequan/adtffj/tmp"+filename);
		  	        is = conn.getInputStream();
		  	        // The download is written to a "tmp" copy and renamed afterwards, so an
		  	        // interrupted transfer does not leave a partial file under the final name.
		  	        fos = new FileOutputStream(filetmp);					  	        
		  	        int len = 0;  
		  	        byte[] buffer = new byte[1024];
                    while((len = is.read(buffer)) != -1) {  
                        fos.write(buffer, 0, len);  
                    }  
					is.close();
					fos.close();
					filetmp.renameTo(file);
			        uri=Uri.fromFile(file);  
    	        }
			    catch (IOException e) {
				    e.printStackTrace();
				} 		  	        
			    finally {
				    // Streams are closed again here so they are released when the copy fails;
				    // errors while closing are ignored.
				    try { if (is != null) is.close(); } catch (IOException e) { }
				    try { if (fos != null) fos.close(); } catch (IOException e) { }
				    if (conn != null) conn.disconnect();
				}
			} 
		}
        else {
        	//请先安装好SD卡
		    runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		Toast.makeText(SfdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		    	}
		    });
        }		            	        
        return uri;
 	}	  

	//下拉刷新
    @Override
	public void onRefresh() {
    	// Resetting to page 1 makes ListZl post message 3, replacing the whole list.
    	nCurrentPage=1;
    	ListZl();
	}
	//上拉刷新
	@Override
	public void onLoadMore() {
		// At or past the last known page no request is made and the footer indicator is stopped.
		if (nCurrentPage>=nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
	    nCurrentPage++;
		ListZl();
	}
	///////////////////////////////////////////////////////////////////////
	//查询广告累计赚取的积分数量
	public void payGold() { 
	    //终端上记录每天点击广告的时间
        //读取最后一次点击广告的日期
		final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);
        // The value stored under the ad's Dgbh key is the date of the last click that went on to
        // claim coins, or an empty string if none.
        final String strPay=share.getString(strAd_Dgbh,"");
        //求出当天日期
        String strDate;
        JspCalendar jspca=new JspCalendar();
        strDate=jspca.getDate();
        boolean flag=false;
        if (strAdPayGoldRb.equals("2")) {
        	if (!strPay.equals("")) {
        		flag=true;
        	}
        }
        else 
        	if (strAdPayGoldRb.equals("3")) {
            	if (strPay.equals(strDate)) 
            		flag=true;
        	}
        // Rule "2" skips once any date is stored; rule "3" skips when the stored date is today's.
        if (flag) {
        	return;
        }
        else {
        	//记录日期
        	SharedPreferences.Editor editor=share.edit();
        	// The date is saved before the request so repeated clicks are blocked while it runs;
        	// the catch block restores the previous value if the request fails.
        	editor.putString(strAd_Dgbh,strDate);
        	editor.commit();
        	//开始金币赚取
			new Thread() { 
				public void run() {
					try {
						//获得广告点击编号
						String strDgbh=strAd_Dgbh;
						//返回JSON格式  
						String baseUrl=myApp.getServerIp()+"/houseAction!MobilePayGold.action?";
						//数据
						baseUrl=baseUrl+"dgbh="+strDgbh;
						baseUrl=baseUrl+"&plotbh="+myApp.getPlotBh();
						baseUrl=baseUrl+"&loginbh="+myApp.getLoginBh();
						
						//整个项目提交的URL
					    HttpGet httpGet = new HttpGet(baseUrl); 	    	  
					    //实例化HttpClient对象  
					    HttpClient httpClient = new DefaultHttpClient();  
					    //取得HttpResponse 
					    HttpResponse httpResponse =  httpClient.execute(httpGet);  
					    //取得返回的字符串 
					    String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 	    
					    httpClient.getConnectionManager().shutdown();

					    //金币数量 
					    nPayGold=Integer.parseInt(resultString);
					    //广告赚取了金币
					    if (nPayGold>0) {
    					    //发送消息处理
    					    mHandler.sendEmptyMessage(8);					    
					    }
		        		
	        		}	        		        	        
				    catch(Exception e) {  
					   e.printStackTrace();
					   share.edit().putString(strAd_Dgbh,strPay).commit();
				    }
				}  
			}.start();  
        }
	}
    ///////////////////////////////////////////////////////////////////////
}
