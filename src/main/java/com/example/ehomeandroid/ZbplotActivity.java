/*
 * Shows a paged, searchable list of entries for the current plot, fetched from the server as JSON,
 * with an optional advertisement image above it. onCreate reads the server address, login and plot
 * numbers from the application object and the ad details from the intent extras, wires up the
 * list, buttons and ad click, then calls ListZl for page one. ListZl, returnBitMap and payGold do
 * network and file work on background threads and report to mHandler by message code: 1 ad image,
 * 2 replace list, 3 failure, 4 append page, 8 gold toast, 9 open big image. nCurrentPage and
 * nTotalPage are shared between the pull callbacks and the fetch thread, which overwrites
 * nCurrentPage from the server reply.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZbplotActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Backing data for listItemAdapter; it is cleared and filled only inside mHandler, so the
	 * adapter is changed on the UI thread.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter listItemAdapter; 
	TextView textTitle;
    private Handler mHandler;
    Dialog waitDialog;
    String strServerIp;
	XListView listViewZl;
	/**
	 * One-based page number; the fetch thread replaces it with the page number the server reports.
	 */
	int nCurrentPage;
	/**
	 * Stays 0 until the first reply arrives, so a load-more before then stops at once.
	 */
	int nTotalPage;
    String strPlotBh;
    String strFind;
    /**
     * Makes the wait dialog appear only on the first ListZl call; later refreshes and searches
     * show no dialog.
     */
    boolean bFirstView;     
    String strMkmc;
    String strBh;

    String strImageURI;
    
    String strAd_Fj;
    String strAd_Fjbig;
    String strAd_Url;
    String strAd_Dgbh;
    /**
     * Written by the payGold thread before it sends message 8, so the toast reads the amount just
     * received.
     */
    int nPayGold;
    /**
     * Pay rule: "2" pays once per ad, "3" once per ad per day, and any other value pays on every
     * click.
     */
    String strAdPayGoldRb;   
    MyApplication myApp;
    
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zbplot);
		
		// On API 14 and up this lets disk and network calls on the main thread run without
		// StrictMode objecting.
		if (Build.VERSION.SDK_INT >= 14) {
	           StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
	           StrictMode.setThreadPolicy(policy);
			 } 
		
	    myApp = (MyApplication)this.getApplication(); 
	          
	    // The extras must be present and must contain Mkmc, Ad_Fj, Ad_Url and Ad_Fjbig, because
	    // later code calls equals on those values directly.
	    Bundle bundle = this.getIntent().getExtras();          //获得传来的参数
	    strServerIp = myApp.getServerIp();	  
	    strBh = myApp.getLoginBh();
	    strPlotBh = myApp.getPlotBh();
	    strAdPayGoldRb = myApp.getAdPayGoldRb();
		strMkmc = bundle.getString("Mkmc");
		nCurrentPage=1;
		strFind="";
		bFirstView=true;
		
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
	    strAd_Fjbig = bundle.getString("Ad_Fjbig");
	    
	    nPayGold=0;
	    
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
				
        // Keys bind to the view ids in the same order. "logo" holds either a drawable resource id
        // or a Uri, which SimpleAdapter binds through its string form.
        listItemAdapter = new SimpleAdapter(this,listItem,
                                            R.layout.itemzbplot,
                                            new String[] {"mc","addresslist","djlist","bz","logo"},
                                            new int[] {R.id.textViewItemMc,R.id.textViewItemAddress,R.id.textViewItemDj,R.id.textViewItemBz,R.id.imageLogo}
                                           );
        
        ImageView  imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
  	    
        // Created on the main thread, so each case below runs on the UI thread and may touch views
        // and listItem.
        mHandler=new Handler(){
  		   public void handleMessage(Message msg){
  			  switch(msg.what){
  			     case 1:
  					if(msg.obj != null) {        
  						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
  					 }
  					break;
  				case 2:
	  	   		    if (waitDialog!=null)
	  	   		    	waitDialog.cancel();
	  	   		    listItem.clear();
	  	   		    // Code 2 carries page one, so it replaces the list instead of appending to it.
	  	   		    listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
	  	   		    listItemAdapter.notifyDataSetChanged();  					
			        listViewZl.stopRefresh();		
				    listViewZl.setRefreshTime(new JspCalendar().getDateTime());
				    break;
				case 3:
	  	   		    if (waitDialog!=null)
	  	   		    	waitDialog.cancel();
	  	   		    Toast.makeText(ZbplotActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
				    listViewZl.stopRefresh();	
					// Both indicators are stopped because a failure can end either a refresh or a
					// load-more.
					listViewZl.stopLoadMore();	
					break;					 
				case 4:
	  	   		    if (waitDialog!=null)
	  	   		        waitDialog.cancel();
	  	   		    // Code 4 carries a later page, which is appended below the rows already shown.
	  	   		    listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
	  	   		    listItemAdapter.notifyDataSetChanged();
	  	   		    listViewZl.stopLoadMore();
					break;
				case 8: {
						   Toast toast = new Toast(getApplicationContext()); 
						   View layout = getLayoutInflater().inflate(R.layout.ehometoast, null); 
		
						   ImageView image = (ImageView) layout.findViewById(R.id.imageLogo); 
						   image.setImageResource(R.drawable.gold); 
						   // 设置Toast的信息显示 
						   TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
						   txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
			
						   toast.setDuration(Toast.LENGTH_SHORT); 
						   toast.setView(layout); 
						   toast.show(); 
					   }
					   break;	
				case 9: {
						   // The message object is the Uri of the downloaded large ad image,
						   // passed by its string form to the photo viewer.
						   strImageURI = msg.obj.toString(); 
						   
					       Intent intent = new Intent();
					       Bundle bundle = new Bundle();
					        
					       bundle.putString("ServerIp", strServerIp); 
					       bundle.putString("Login_PlotBh", strPlotBh);
	
					       bundle.putString("ImageURI", strImageURI); 
					 		
					       intent.putExtras(bundle);      
					       intent.setClass(ZbplotActivity.this,BrowPhotoActivity.class);
					       startActivity(intent); 		           
					   }
					   break;						   
			  }
			  super.handleMessage(msg);
  		   }
        }; 
		
		//Ad_Fj
		if (!strAd_Fj.equals("")){
			// Downloads the ad image to the "adtffj" cache. For example, Ad_Fj "a.jpg" is fetched
			// from server/adtffj/a.jpg, and a failed download sends nothing, so the image stays
			// empty.
			new Thread(){   
				@Override  
		        public void run() {
					Message msg = new Message();   
			   		msg.what = 1;   
					String strImageFj = strServerIp+"/adtffj/"+strAd_Fj;
					msg.obj=returnBitMap(strImageFj, "adtffj",strAd_Fj);
					if(msg.obj != null){          
						 mHandler.sendMessage(msg);
					}
		   	}}.start();    
			
		}else{
			imageViewAd.setVisibility(View.GONE);
		}
		
		imageViewAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
			      // Gold is processed on every click before the ad is opened. A link takes
			      // priority over the large image.
			      payGold();
				  if (!strAd_Url.equals("")){
						Intent intent = new Intent();       
						intent.setData(Uri.parse(strAd_Url));//Url 就是你要打开的网址
						intent.setAction(Intent.ACTION_VIEW);
					    startActivity(intent); //启动浏览器
				  }else if(!strAd_Fjbig.equals("")){
			 			 new Thread(){   
							@Override  
					        public void run() {
								Message msg = new Message();   
						   		msg.what = 9;   
								// Only the presence of Ad_Fjbig is tested; the file actually
								// fetched is "big" plus Ad_Fj, so "a.jpg" becomes
								// server/adtffj/biga.jpg.
								String strImageFj = strServerIp+"/adtffj/big"+strAd_Fj;
								msg.obj=returnBitMap(strImageFj, "adtffj","big"+strAd_Fj);
								if(msg.obj != null){          
									 mHandler.sendMessage(msg);
								}
						   	}}.start();   
				  }
			      
			      
			}
		});	
		
        //Back
	    ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
	    buttonClose.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v){
	    	  finish();
	      }
	    });	
	    
        //Find
	    ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
	    buttonFind.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v){
	    	  EditText editMc = new EditText(ZbplotActivity.this);
	    	  // The id lets the positive-button handler find this EditText again through the
	    	  // dialog.
	    	  editMc.setId(R.id.editTextFind);
              AlertDialog.Builder builder = new AlertDialog.Builder(ZbplotActivity.this);
              builder.setTitle("请输入名称");
              builder.setIcon(android.R.drawable.ic_dialog_info);
              builder.setView(editMc);
              builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
               @Override  
               public void onClick(DialogInterface dialog, int which) {  
            	      EditText edit=(EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
	    	    	  strFind= edit.getText().toString();
            	      dialog.dismiss();   
	    	    	  // Going back to page one makes the search result replace the list instead of
	    	    	  // being appended to it.
	    	    	  nCurrentPage=1;
	    	    	  ListZl();
               }  
              });  
              builder.setNegativeButton("取  消", null);  
              builder.create().show();		         		
	      }
	    });	
	    
	    listViewZl = (XListView) findViewById(R.id.listViewZl);
        listViewZl.setPullLoadEnable(true);
        listViewZl.setPullRefreshEnable(true);
        listViewZl.setXListViewListener(this);   		
        listViewZl.setAdapter(listItemAdapter);
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is reduced by one before it indexes listItem; any result
				// outside the list is only logged.
				int i=arg2-1;
			    if(i < 0 || i >= listItem.size()) {   //真实的数量
			    	System.out.println("found index>size error");	
			    }else{
				   Intent intent = new Intent();      
				   Bundle bundle = new Bundle();            
				         
				   bundle.putString("Mkmc", strMkmc);                
				   // The raw "address" and "dj" values are passed on, not the labelled strings
				   // built for display.
				   bundle.putString("Title", listItem.get(i).get("mc").toString());   
				   bundle.putString("Address", listItem.get(i).get("address").toString());  

				   bundle.putString("Dj", listItem.get(i).get("dj").toString()); 					 
				   bundle.putString("Bz", listItem.get(i).get("bz").toString());				   

				   bundle.putString("Photo", listItem.get(i).get("photo").toString());		   
				    
				   intent.putExtras(bundle);      
				   intent.setClass(ZbplotActivity.this,BrowZbplotActivity.class); //启动另一Activity
				   startActivity(intent);
			    }
			}
			
        });   
	    ListZl();
	}
	
	
    /**
     * Fetches page nCurrentPage with the current filter strFind on a new thread. Callers must set
     * nCurrentPage first.
     */
    public void ListZl(){
    	if (bFirstView){
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setMessage("正在获取数据，请稍候....!");
		   waitDialog=builder.create();
		   waitDialog.show();    
		   bFirstView=false;
    	}
  			   new Thread(){
    						@Override
    						public void run() {
			    				try{
			    					  // The filter is URL-encoded twice, so the server must decode
			    					  // it twice: "a b" becomes "a+b" and then "a%2Bb".
			    					  String strTmpFind= java.net.URLEncoder.encode(strFind, "UTF-8");
			    					  //编码2次
			    					  strTmpFind= java.net.URLEncoder.encode(strTmpFind, "UTF-8");
			    					  
			    					  String baseUrl=strServerIp+"/zbplotAction!MobileList.action?plotbh="+strPlotBh+"&find="+strTmpFind+"&pageindex="+Integer.toString(nCurrentPage);		
			    					  HttpGet httpGet = new HttpGet(baseUrl);
			    					  HttpClient httpClient = new DefaultHttpClient(); 
			    					  HttpResponse httpResponse = httpClient.execute(httpGet); 
			    					  String  resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");//取出应答字符串
			    					  httpClient.getConnectionManager().shutdown();
			    					  JSONObject jsonobjectTest = new JSONObject(resultString);	
			    					  nTotalPage=jsonobjectTest.getInt("iTotalPage");
			    					  // The page number in the reply replaces the one requested,
			    					  // and it decides below whether the rows replace or extend
			    					  // the list.
			    					  nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
			    					  JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");

			    					  ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();			    						            		    						
			    					  for(int i=0; i < jsonArray.length(); i++){
			    						     JSONObject jsonobject = jsonArray.getJSONObject(i);
			    						     String strId=Integer.toString(jsonobject.getInt("id"));
			    						     String strMc=jsonobject.getString("mc");
			    						     String strFileName=jsonobject.getString("photo");
			    						     // Photo URL is server/zbplotfj/<trimmed
			    						     // plotbh>/<photo>. The untrimmed file name is used
			    						     // for the URL and the cache file, while the "photo"
			    						     // entry is stored trimmed.
			    						     String strUrl=strServerIp+"/zbplotfj/"+jsonobject.getString("plotbh").trim()+"/"+strFileName;
			    						     HashMap<String, Object> map = new HashMap<String, Object>(); 	
			    						     
									         map.put("id",  strId);       //map表索引			    						     			    						     
									         map.put("mc",  strMc);       //map表名称
									         map.put("address",  jsonobject.getString("address")); 
									         map.put("dj",  jsonobject.getString("dj")); 									         
									         map.put("addresslist",  "地址:"+jsonobject.getString("address")); 
									         map.put("djlist",  "价格:"+jsonobject.getString("dj"));
									         map.put("bz",  jsonobject.getString("bz"));
									         map.put("photo",  jsonobject.getString("photo").trim());		
									         
									         // An empty photo name gets the placeholder drawable.
									         // Otherwise the image is downloaded right away on
									         // this thread, so a page is posted only after every
									         // row's image has been fetched or has failed.
									         if (strFileName.equals(""))
									        	 map.put("logo", R.drawable.nophoto);
									         else{
			    						         Uri uri=returnBitMap(strUrl, "zbplotfj",strFileName);
			    						         map.put("logo", uri);   //从网络中取到图片，存到手机中，然后从手机中取图片并显示							    							
									         }
			    						     pageItems.add(map);
									  }  
			      	    			  // Page one goes out as code 2, which replaces the list; any
			      	    			  // other page goes out as code 4, which appends.
			      	    			  if (nCurrentPage==1)
			    					      mHandler.obtainMessage(2, pageItems).sendToTarget();  
			      	    			  else
			      	    				  mHandler.obtainMessage(4, pageItems).sendToTarget();
			    						
			    				}				
			    				catch (Exception e){
			    					e.printStackTrace();
			    					// Undoes the increment made by onLoadMore, so the next
			    					// load-more asks for the same page again.
			    					if (nCurrentPage>1) nCurrentPage--;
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
		 * Returns a file Uri for url cached at <external storage>/wuyequan/<dir>/<filename>. A
		 * file already present is reused without a new download. It returns null when storage is
		 * not mounted, when the path leaves the directory, or when the download fails.
		 */
		public Uri returnBitMap(String url,String dir,String filename) {
			Uri uri=null;
			String strDir=Environment.getExternalStorageDirectory().getPath();
			//判断SD卡是否已挂载  
			String storageState = Environment.getExternalStorageState();          
			if(storageState.equals(Environment.MEDIA_MOUNTED)){  
			    //获取文件目录
			    File mars_file = new File(strDir+"/wuyequan/"+dir);
			    if(!mars_file.exists()){
			        mars_file.mkdirs();  //创建目录				    	  
			    }
			} 
			else{
			   // The toast is posted to the UI thread because this method is called from
			   // background threads.
			   runOnUiThread(new Runnable() {
			   	@Override
			   	public void run() {
			   		Toast.makeText(ZbplotActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
			   	}
			   });
			   return null;
			}	
			
			File baseDir = new File(strDir+"/wuyequan/"+dir);
			File file = new File(strDir+"/wuyequan/"+dir+"/"+filename);
			// Both the final and the temporary path must resolve inside the cache directory; a
			// filename such as "../x" resolves outside it and yields null.
			if (!isInsideDir(baseDir, file) || !isInsideDir(baseDir, new File(strDir+"/wuyequan/"+dir+"/tmp"+filename))){
				return null;
			}
            // A cached file with the same name is returned as it is, so a changed server image
            // with an unchanged name is not fetched again.
            if (file.exists()){
            	uri =  Uri.fromFile(file);
                return uri;
            }
			
		    URL myFileUrl = null;       
		    HttpURLConnection conn = null;
		    InputStream is = null;
		    FileOutputStream fos = null;
		    try {          
		            myFileUrl = new URL(url);       
		            conn = (HttpURLConnection)myFileUrl.openConnection();
		            //设置超时时间为5秒
		            conn.setConnectTimeout(5000);
		            conn.setDoInput(true);
		            conn.connect();     
		            //先存入一个临时文件里，如果下成功后再改名
		            File filetmp = new File(strDir+"/wuyequan/"+dir+"/tmp"+filename);            
		            //将得到的数据转化成InputStream
		            is = conn.getInputStream();        
		            //然后将数据写入file文件中        
		            fos = new FileOutputStream(filetmp);        
		             int len = 0;       
		             byte[] buffer= new byte[1024];
		             while((len=is.read(buffer))!=-1){        
		                 fos.write(buffer, 0, len);
		             }
		             //关闭文件输出流        
		             is.close();        
		             fos.close();
		             
		             // Data is written to a "tmp" file first, so an interrupted download never
		             // appears under the final name, which the exists check above would treat as
		             // complete.
		             filetmp.renameTo(file);
		             
		             //得到数据后，返回文件的Uri       
		             uri =  Uri.fromFile(file);
		             return uri;       
		    }                 
		    catch (IOException e) 
		    {           
		         e.printStackTrace();      
		    }   
		    finally
		    {
		         // Runs after the return and after any exception as well; closing a stream that is
		         // already closed is harmless.
		         try { if (is != null) is.close(); } catch (IOException e) { }
		         try { if (fos != null) fos.close(); } catch (IOException e) { }
		         if (conn != null) conn.disconnect();
		    }
		    return uri;       		    
	    } 	

		private boolean isInsideDir(File baseDir, File file) {
			try {
				// The separator is appended so that a sibling such as "adtffjx" does not pass the
				// prefix test for "adtffj".
				String basePath = baseDir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(basePath);
			} catch (IOException e) {
				return false;
			}
		}
		
		@Override
		public void onRefresh() {
	    	  // A refresh always reloads from page one, which replaces the list.
	    	  nCurrentPage=1;
	    	  ListZl();
		}
		@Override
		public void onLoadMore() {
	    	  // Stops when no further page exists, e.g. page 3 of 3, or when nTotalPage is still
	    	  // 0; otherwise it asks for the next page.
	    	  if (nCurrentPage>=nTotalPage){
	    	      listViewZl.stopLoadMore();
	    	      return;
	    	  }
	    	  nCurrentPage++;
	    	  ListZl();
		}
		
	    //有广告的话，金币处理
	    public void payGold(){
	    	
	          //查看当前广告是否已经处理过了
	          final SharedPreferences share = this.getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
	    	  // The stored value is keyed by the ad's number, and it defaults to empty when this
	    	  // ad has never been paid.
	    	  final String strPay=share.getString(strAd_Dgbh, "");   
	          String strDate=new JspCalendar().getDate();
	          boolean bNotPay=true;
	          // Under rule "3", a stored date from yesterday differs from today and so pays again;
	          // under rule "2", any stored value blocks payment.
	          if (strAdPayGoldRb.equals("2"))
	        	  //只能一次
	        	  bNotPay=strPay.equals("");
	          else if(strAdPayGoldRb.equals("3"))
	        	  //每天只能一次
	        	  bNotPay=!strPay.equals(strDate);
	              
	          if(!bNotPay){  //处理过了再次点击不再处理
	        	  return;     
	          }
	
	          SharedPreferences.Editor editor = share.edit();  						    	               		              
	  	      // The date is stored before the request is sent; a failed request puts the old
	  	      // value back. For rule "2" any stored value blocks payment; for rule
	  	      // "3" only today's date does.
	  	      editor.putString(strAd_Dgbh, strDate);    
	   	      editor.commit();  	    	    	    
	    	  
	    	    new Thread() {
	                @Override  
	                public void run() {
	    				try { 
	    					   String strDgbh = strAd_Dgbh;    					   
	    					   // The server is told the ad number, the plot number and the login
	    					   // number, and it replies with the amount granted.
	    					   String baseUrl=strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
			                      HttpGet httpGet = new HttpGet(baseUrl);
			                      HttpClient httpClient = new DefaultHttpClient();
			                      HttpResponse httpResponse = httpClient.execute(httpGet);
			                      String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");//取出应答字符串
			                      httpClient.getConnectionManager().shutdown();
			                      
								  // The reply must be a plain integer; anything else throws and the
								  // old value is put back. The toast appears only for a positive amount.
								  nPayGold=Integer.parseInt(resultString);
					 			  if (nPayGold>0)
					 			     mHandler.sendEmptyMessage(8); 
	    				}catch (Exception e) {  
	                      e.printStackTrace();
	                      // Puts back the value read before this click, so a failed request does
	                      // not count as a payment.
	                      share.edit().putString(strAd_Dgbh, strPay).commit();
	                    }
	                }
	              }.start(); 			  
	  			      
	      }	
}
