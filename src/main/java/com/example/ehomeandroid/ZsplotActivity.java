/*
 * Shows a paged, searchable list of entries fetched as JSON from a server, with an optional ad
 * banner above it. onCreate reads server and login values from the application object and title
 * and ad values from the intent extras, sets up the ad, close, search and list listeners, then
 * calls ListZl for page 1. ListZl fetches one page on a worker thread, caching each entry's image
 * on external storage through returnBitMap, and posts the result to mHandler, which updates
 * listItem and the adapter on the UI thread. Pull-to-refresh and load-more set nCurrentPage before
 * calling ListZl, and an ad click calls payGold, which records the click in SharedPreferences and
 * asks the server for gold.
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
import android.view.ViewGroup;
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

public class ZsplotActivity extends Activity implements XListView.IXListViewListener{
	/**
	 * Backing list for listItemAdapter; it is changed only inside mHandler on the UI thread, while
	 * worker threads build separate page lists and post them.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Message codes: 1 shows the banner image, 2 replaces the list with page 1, 3 reports a failed
	 * fetch, 4 appends a later page, 8 shows the gold toast, 9 opens the large ad image.
	 */
	private Handler mHandler;
	Dialog waitDialog;
	MyApplication myApp;
        String  strServerIp;
        String  strPlotBh;
        String  strBh;
        String  strMkmc;
        String  strAd_Fj;
        String  strAd_Url;
        String  strAd_Dgbh;
        String  strAd_Fjbig;
        String  strImageURI;
        String  strFind;
        int nPayGold;
        String  strAdPayGoldRb;
        /**
         * Set from the server's iTotalPage after each successful fetch, and 0 until the first one
         * arrives.
         */
        int nTotalPage;
        /**
         * One-based page index; onRefresh and a new search set it to 1, onLoadMore raises it,
         * ListZl overwrites it with the server's iCurrentPage, and a failed fetch lowers it again.
         */
        int  nCurrentPage;
        SimpleAdapter listItemAdapter;
        TextView textTitle;
        XListView listViewZl;
        boolean bFirstView;
        @SuppressLint("NewApi")
		@Override
        protected void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_zsplot);
                // Relaxes the thread policy so that network or disk access on the calling thread
                // does not trigger StrictMode penalties.
                if (Build.VERSION.SDK_INT > 13) {  
            	    StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
            	    StrictMode.setThreadPolicy(tp);  
            	} 
                myApp=(MyApplication)getApplication();
                Bundle bundle = this.getIntent().getExtras(); 
                strServerIp=myApp.getServerIp();
                strBh=myApp.getLoginBh();
                strPlotBh=myApp.getPlotBh();
                strAdPayGoldRb=myApp.getAdPayGoldRb();
                // The same Mkmc value is used as the screen title and is passed on to the detail
                // screen.
                strMkmc=bundle.getString("Mkmc");
                nCurrentPage=1;
                strFind="";
                bFirstView=true;
                strAd_Fj=bundle.getString("Ad_Fj");
                strAd_Url=bundle.getString("Ad_Url");
                strAd_Dgbh=bundle.getString("Ad_Dgbh");
                strAd_Fjbig=bundle.getString("Ad_Fjbig");
                nPayGold=0;
                textTitle=(TextView)findViewById(R.id.textTitle);
                textTitle.setText(bundle.getString("Mkmc"));
                // 生成适配器的ImageItem 与动态数组的元素相对应
                listItemAdapter = new SimpleAdapter(this,listItem,// 数据源
                            R.layout.itemzsplot,// ListItem的XML实现
                            //动态数组与ImageItem对应的子项
                            new String[] {"mc", "message","logo"}, 
                            //ImageItem的XML文件里面的一个ImageView,两个TextView ID
                            new int[] {R.id.textViewItemMc,R.id.textViewItemMessage,R.id.imageLogo}
                );

                final ImageView imageViewAd=(ImageView)findViewById(R.id.imageViewAd);  
                mHandler = new Handler(){
                	@Override
                	public void handleMessage(Message msg) {
                		switch(msg.what) {
                		case 1:
                			if (msg.obj!=null)
                			   imageViewAd.setImageURI(Uri.parse(msg.obj.toString())); 
                		break;
                		case 2:
                			if (waitDialog!=null)
                				waitDialog.cancel();
                			listItem.clear();
                			// Replaces the whole list with the page that ListZl built, so a
                			// refresh or new search does not keep old rows.
                			listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                			listItemAdapter.notifyDataSetChanged();
                			listViewZl.stopRefresh();
                			listViewZl.setRefreshTime(new JspCalendar().getDateTime());
                		break;
                		case 3:
                			if (waitDialog!=null)
                				waitDialog.cancel();
                	    	// A failure can come from either a refresh or a load-more, so both
                	    	// indicators are stopped.
                	    	Toast.makeText(ZsplotActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
                			listViewZl.stopRefresh();
                			listViewZl.stopLoadMore();
                		break;
                		case 4:
                			if (waitDialog!=null)
                				waitDialog.cancel();
                			// Appends without clearing, so rows from earlier pages stay above the
                			// new ones.
                			listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                		    listItemAdapter.notifyDataSetChanged();
                			listViewZl.stopLoadMore();
                		break;  
                		case 8:
                			// Custom toast that reads nPayGold; payGold's thread sets that value
                			// before it sends code 8. A duration of 0 equals Toast.LENGTH_SHORT.
                			Toast payToast = new Toast(getApplicationContext()) ;
                		    View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);
                		    ImageView imageView=(ImageView)layout.findViewById(R.id.imageLogo); 
                		    imageView.setImageResource(R.drawable.gold);
                	    	TextView txtMsg=(TextView)layout.findViewById(R.id.textViewItemMessage);
                	    	txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
                		    payToast.setDuration(0);
                		    payToast.setView(layout);
                		    payToast.show();
                		break;
                		case 9:
                			// msg.obj is the file Uri of the cached large image, which is handed
                			// to BrowPhotoActivity together with the server and plot values.
                			strImageURI=msg.obj.toString(); 
                    	    Intent intentJmp = new Intent();
                    		Bundle bundle = new Bundle(); 
                    		bundle.putString("ServerIp", strServerIp);
                    		bundle.putString("Login_PlotBh", strPlotBh);
                    		bundle.putString("ImageURI", strImageURI); 
                    		intentJmp.putExtras(bundle);
                    		intentJmp.setClass(ZsplotActivity.this, BrowPhotoActivity.class);
                    		startActivity(intentJmp);
                		break;
                		} 
                		super.handleMessage(msg);
                	}
                };
                // With a banner file name the image downloads on a worker thread; with an empty
                // one the view's height is set to 0 so it takes no space.
                if (! strAd_Fj.equals("")){
                    new Thread(){
                    	public void run() {
                    		Message msg = new Message();
                    		msg.what=1;
                    		String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;    
                    		// returnBitMap returns null on any failure, in which case nothing is
                    		// posted and the banner keeps its layout default.
                    		msg.obj=returnBitMap(strImageFj,"adtffj",strAd_Fj); 
                    		if (msg.obj!=null)
                    			mHandler.sendMessage(msg);
                    	}
                    }.start();
                }else{
					ViewGroup.LayoutParams  para=imageViewAd.getLayoutParams();
					para.height=0;
					imageViewAd.setLayoutParams(para); 
                }
				imageViewAd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {  
						// payGold runs on every click, before the app decides whether to open the
						// ad's URL or its large image.
						payGold();
						// A non-empty URL takes priority and opens in an external viewer;
						// otherwise a non-empty Ad_Fjbig leads to downloading the large image.
						if (! strAd_Url.equals("")){
							Intent intentJmp = new Intent();
							intentJmp.setData(Uri.parse(strAd_Url));
							intentJmp.setAction(Intent.ACTION_VIEW);
							startActivity(intentJmp);
						}else if (! strAd_Fjbig.equals("")){
		                    new Thread(){
		                    	public void run() {
		                    		Message msg = new Message();
		                    		msg.what=9;
		                    		// The large file name is "big" plus the banner name: banner
		                    		// a.jpg gives URL <server>/adtffj/biga.jpg and cache file
		                    		// biga.jpg in the same folder.
		                    		String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;    
		                    		msg.obj=returnBitMap(strImageFj,"adtffj","big"+strAd_Fj); 
		                    		if (msg.obj!=null)
		                    			mHandler.sendMessage(msg);
		                    	}
		                    }.start();							
						}
					}
				});
				
				ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
				buttonClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {  
						 finish();			
					}
				});
				ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
				buttonFind.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {  
						// The EditText gets an id so that the positive-button callback can find it
						// through the dialog.
						EditText editMc=new EditText(ZsplotActivity.this);
						editMc.setId(R.id.editTextFind);
						AlertDialog.Builder builder = new AlertDialog.Builder(ZsplotActivity.this);
						builder.setTitle("请输入名称");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setView(editMc);
						builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which) {
									  EditText editFind=(EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
									  // A new search restarts at page 1, so the results replace
									  // the current list and do not append to it.
									  strFind=editFind.getText().toString();
									  dialog.dismiss();
									  nCurrentPage=1;
									  ListZl();
								  }
						 });
						 builder.setNegativeButton("取  消",null);
						 builder.create().show();
					}
				});
				listViewZl=(XListView)findViewById(R.id.listViewZl);
				listViewZl.setPullLoadEnable(true);
				listViewZl.setPullRefreshEnable(true);
				// Routes pull-to-refresh and load-more to onRefresh and onLoadMore below.
				listViewZl.setXListViewListener(this); 
				listViewZl.setAdapter(listItemAdapter);
				listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					public void onItemClick(AdapterView<?> arg0, View arg1, int  arg2,long arg3) {    
						// position 0 is the list header
						int index=arg2-1;
						// Header clicks (arg2 0 gives index -1) and positions past the last row
						// are ignored, with only a console message.
						if(index<0 || index>=listItem.size())   
						{  
						    System.out.println("found index>size error");       
						}else{
							// Every key read here is put into each map by ListZl, so toString()
							// never meets a missing entry for rows built there.
							String strTitle= listItem.get(index).get("mc").toString();
					        Intent intentJmp = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("Mkmc", strMkmc);
							bundle.putString("Title", strTitle);
							bundle.putString("Address", listItem.get(index).get("address").toString());
							bundle.putString("Dj", listItem.get(index).get("dj").toString());
							bundle.putString("Kprq", listItem.get(index).get("kprq").toString());
							bundle.putString("Xsdz", listItem.get(index).get("xsdz").toString());
							bundle.putString("Phone", listItem.get(index).get("phone").toString());
							bundle.putString("Jprq", listItem.get(index).get("jprq").toString());
							bundle.putString("Bz", listItem.get(index).get("bz").toString());
							bundle.putString("Jtinfo", listItem.get(index).get("jtinfo").toString());
							bundle.putString("Ptinfo", listItem.get(index).get("ptinfo").toString());
							bundle.putString("Photo", listItem.get(index).get("photo").toString());
							bundle.putString("Plotphoto1", listItem.get(index).get("plotphoto1").toString());
							bundle.putString("Plotphoto2", listItem.get(index).get("plotphoto2").toString());
							bundle.putString("Plotphoto3", listItem.get(index).get("plotphoto3").toString());
							bundle.putString("Plotphoto4", listItem.get(index).get("plotphoto4").toString());
							bundle.putString("Housephoto1", listItem.get(index).get("housephoto1").toString());
							bundle.putString("Housephoto2", listItem.get(index).get("housephoto2").toString());
							bundle.putString("Housephoto3", listItem.get(index).get("housephoto3").toString());
							bundle.putString("Housephoto4", listItem.get(index).get("housephoto4").toString());
							intentJmp.putExtras(bundle);
							intentJmp.setClass(ZsplotActivity.this, BrowZsplotActivity.class);
							startActivity(intentJmp);
						} 
					} 
				});
			    ListZl();
        }
        public void ListZl(){
    		// The wait dialog appears only while bFirstView is true; handler codes 2, 3 and 4
    		// cancel it.
    		if (bFirstView){
    			AlertDialog.Builder builder = new AlertDialog.Builder(ZsplotActivity.this); 
    			builder.setMessage("正在获取数据，请稍候....!"); 
    			waitDialog=builder.create();
    			waitDialog.show();
    		}
			new Thread(){
	        	@Override
	        	public void run() {      		
	        		try {	  
	        		    // the search text is URL-encoded twice
	        		    String strTmpFind=URLEncoder.encode(strFind,"UTF-8");
	        		    strTmpFind=URLEncoder.encode(strTmpFind,"UTF-8");
	        		    // Example: an empty search on page 2 yields
	        		    // <server>/zsplotAction!MobileList.action?plotbh=<plot>&find=&pageindex=2.
	        		    String baseUrl =strServerIp+"/zsplotAction!MobileList.action?plotbh="+strPlotBh+"&find="+strTmpFind+"&pageindex="+Integer.toString(nCurrentPage);
			        	HttpGet httpGet = new HttpGet(baseUrl);  
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
	            	    String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	            	    // Each request uses its own client, which is shut down once the body has
	            	    // been read.
	            	    httpClient.getConnectionManager().shutdown();
	            	    JSONObject jsonobjectTest = new JSONObject(resultString);
	            	    nTotalPage=jsonobjectTest.getInt("iTotalPage");
	            	    // The server's page number replaces the local one, so the choice between
	            	    // codes 2 and 4 and later load-more checks follow what the server
	            	    // returned.
	            	    nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
	            	    JSONArray jsonArray =jsonobjectTest.getJSONArray("aaData");
						ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();				
						// Any missing key makes getString throw, which fails the whole page
						// through the catch below, not just the one entry.
						for(int i =0;i<jsonArray.length();i++){						
							JSONObject jsonobject =jsonArray.getJSONObject(i);
							String strId=Integer.toString(jsonobject.getInt("id"));
							String strMc=jsonobject.getString("mc");
							// Builds the row's display text from the address, price and date
							// fields, one field per CRLF-separated line.
							String strMessage="楼盘地址:"+jsonobject.getString("address")+"\r\n价格:"+jsonobject.getString("dj")+"\r\n开盘日期:"+jsonobject.getString("kprq")+"\r\n售楼地址:"+jsonobject.getString("xsdz");
		        			strMessage=strMessage+"\r\n交房日期:"+jsonobject.getString("jprq")+"\r\n销售电话:"+jsonobject.getString("phone");
							String strFileName=jsonobject.getString("photo");								
							// Image URL is the server, /zsplotfj/, the trimmed plotbh, a slash and
							// the photo file name.
							String strUrl=strServerIp+"/zsplotfj/"+jsonobject.getString("plotbh").trim()+"/"+strFileName;
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", strId);
							map.put("mc", strMc);
							map.put("message", strMessage);
							map.put("dj", jsonobject.getString("dj"));
							map.put("address", jsonobject.getString("address"));
							map.put("kprq", jsonobject.getString("kprq"));
							map.put("xsdz", jsonobject.getString("xsdz"));
							map.put("jprq", jsonobject.getString("jprq"));
							map.put("phone", jsonobject.getString("phone"));
							map.put("jtinfo", jsonobject.getString("jtinfo"));
							map.put("ptinfo", jsonobject.getString("ptinfo"));
							map.put("bz", jsonobject.getString("bz"));
							map.put("photo", jsonobject.getString("photo"));
							map.put("plotphoto1", jsonobject.getString("plotphoto1"));
							map.put("plotphoto2", jsonobject.getString("plotphoto2"));
							map.put("plotphoto3", jsonobject.getString("plotphoto3"));
							map.put("plotphoto4", jsonobject.getString("plotphoto4"));
							map.put("housephoto1", jsonobject.getString("housephoto1"));
							map.put("housephoto2", jsonobject.getString("housephoto2"));
							map.put("housephoto3", jsonobject.getString("housephoto3"));
							map.put("housephoto4", jsonobject.getString("housephoto4"));
							// An empty photo name uses the built-in placeholder; otherwise the
							// download blocks this worker thread and may store null if it fails.
							if (strFileName.equals(""))
							    map.put("logo", R.drawable.nophoto);
							else
							    map.put("logo", returnBitMap(strUrl,"zsplotfj",strFileName) );
							pageItems.add(map);
						}	 
	            	    // Page 1 replaces the list (code 2) and any later page appends (code 4).
	            	    if (nCurrentPage==1){
			        		mHandler.obtainMessage(2, pageItems).sendToTarget();
	            	    }else{
			        		mHandler.obtainMessage(4, pageItems).sendToTarget();
	            	    }
	        		}catch(Exception e){
	        			e.printStackTrace();
	        			// Undoes onLoadMore's increment so the same page is asked for again next
	        			// time; a refresh stays at page 1.
	        			if (nCurrentPage>1) nCurrentPage--;
	                    mHandler.sendEmptyMessage(3);
	        		}
	        		
	        	}
			}.start();
		}
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.main, menu);
                return true;
        }
        /**
         * Returns a file Uri for a cached copy of url under <external
         * storage>/wuyequan/<dir>/<filename>, downloading it only when no file exists yet. Returns
         * null if storage is not mounted, the path leaves the folder, or I/O fails. It is called
         * from worker threads, so its toast goes through runOnUiThread.
         */
        public  Uri returnBitMap(String url,String dir,String filename){
        	Uri myUri=null;
        	String strDir=Environment.getExternalStorageDirectory().getPath(); 
            String State = Environment.getExternalStorageState();  
            if(Environment.MEDIA_MOUNTED.equals(State)){  
            	File mars_file=new File(strDir+"/wuyequan/"+dir);
            	if (!mars_file.exists())
            	    mars_file.mkdirs();
            	File file=new File(strDir+"/wuyequan/"+dir+"/"+filename);
            	File filetmp=new File(strDir+"/wuyequan/"+dir+"/tmp"+filename);
            	try{
            		// Rejects names that resolve outside the cache folder, for example "../x.jpg",
            		// before any file is read or written.
            		if (!isInsideDir(mars_file,file) || !isInsideDir(mars_file,filetmp))
            			return myUri;
            	} catch (IOException e) {
            		e.printStackTrace();
            		return myUri;
            	}
            	// An existing file is reused as is, with no size or age check, so no network
            	// request is made.
            	if (file.exists())
            		return Uri.fromFile(file);
            	HttpURLConnection conn = null;
            	InputStream is = null;
            	FileOutputStream fos = null;
            	try{
         			URL myFileUrl = new URL(url);
            		conn = (HttpURLConnection) myFileUrl.openConnection();
            		// Sets only a 5-second connect timeout.
            		conn.setConnectTimeout(5 * 1000);  
            		conn.setDoInput(true);
            		conn.connect();
            		is = conn.getInputStream();
            		// Data is written to a "tmp"-prefixed file and renamed only after the full
            		// copy, so a partial download never appears under the final name that the
            		// exists() check trusts.
            		fos = new FileOutputStream(filetmp);
            		byte[] buffer = new byte[1024];
            		int len = 0;
            		while ((len = is.read(buffer)) != -1) {
            			fos.write(buffer, 0, len);
            		}
            		is.close();
            		fos.close();		
            		filetmp.renameTo(file);
            		return Uri.fromFile(file);
        		} catch (IOException e) {
        			e.printStackTrace();
        		} finally {
        			// Releases the streams and the connection when an exception interrupts the
        			// copy as well.
        			try { if (is != null) is.close(); } catch (IOException e) { }
        			try { if (fos != null) fos.close(); } catch (IOException e) { }
        			if (conn != null) conn.disconnect();
        		}	
            }else{  
            	// This method runs on worker threads, so the toast is posted to the UI thread.
            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			Toast.makeText(ZsplotActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
            		}
            	});
            }
        	// Reached with null after an I/O failure or when storage is not mounted.
        	return myUri;
        }
        private static boolean isInsideDir(File dir, File file) throws IOException {
        	// The trailing separator stops a sibling such as wuyequan/adtffjX from passing a
        	// prefix test against wuyequan/adtffj.
        	String base = dir.getCanonicalPath() + File.separator;
        	return file.getCanonicalPath().startsWith(base);
        }
		@Override
		public void onRefresh() { 
			// Page 1 makes ListZl post code 2, which replaces the list.
			nCurrentPage=1;
			ListZl();
		}
		@Override
		public void onLoadMore() {
			// At the last page no request is made: with nTotalPage 3 and nCurrentPage 3 the
			// loading state just stops. Before the first response nTotalPage is 0, so load-more
			// always stops here.
			if (nCurrentPage>=nTotalPage){
				listViewZl.stopLoadMore();
				return;
			}
            nCurrentPage ++;
			ListZl();
		}
	    /**
	     * The payment rule comes from strAdPayGoldRb: "2" pays once per Ad_Dgbh key ever, "3" once
	     * per date, and any other value on every click. The date is stored under the key before
	     * the request and the earlier value is restored if the request fails, so a failed payment
	     * can be tried again.
	     */
	    public void payGold(){
	    	final SharedPreferences share =getSharedPreferences("wuyequan", MODE_PRIVATE); 
	    	final String strPay=share.getString(strAd_Dgbh,""); 
	    	String strDate=new JspCalendar().getDate();
	    	boolean bPay=true;
	    	// Example: with rule "3" and the stored value equal to today's date, bPay becomes
	    	// false and nothing is sent.
	    	if (strAdPayGoldRb.equals("2")) 
	    		bPay=strPay.equals("")?true:false;
	    	else if (strAdPayGoldRb.equals("3")) 
	    		bPay=strPay.equals(strDate)?false:true;
	    	if (!bPay)
	    		return;
	    	SharedPreferences.Editor editor=share.edit(); 
	    	editor.putString(strAd_Dgbh, strDate);
	    	editor.commit();
	    	new Thread(){
	        	@Override
	        	public void run() {
	        		try {	 
	        			String strDgbh=strAd_Dgbh;
	        		    String baseUrl =strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
			        	HttpGet httpGet = new HttpGet(baseUrl);  
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpGet);
	            	    String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	            	    httpClient.getConnectionManager().shutdown();
	            	    // The response body must be a plain integer; other text throws and reaches
	            	    // the catch, which restores the stored value. The toast appears only for
	            	    // amounts above 0.
	            	    nPayGold=Integer.parseInt(resultString);
	            	    if (nPayGold>0)
		                    mHandler.sendEmptyMessage(8);
	        		}catch(Exception e){
	        			e.printStackTrace();
	        			share.edit().putString(strAd_Dgbh,strPay).commit();
	        		}
	        		
	        	}
			}.start();
	    }
}
