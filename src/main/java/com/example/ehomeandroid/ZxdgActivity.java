/*
 * Shows a paged, pull-to-refresh list of records fetched as JSON from the server, with an optional
 * advertising banner above it. Worker threads do all HTTP work and post Messages to mHandler,
 * whose `what` code decides how the UI thread updates the list, the banner or the toasts. Tapping
 * a row opens BrowZxdgActivity. A RESULT_OK return from that screen marks the record deleted on
 * the server, and then the row is removed from the list. Tapping the banner may credit gold, then
 * opens either the ad URL or a larger cached image.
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
 * Implements the XListView listener so that pulling down calls onRefresh and pulling up calls
 * onLoadMore, both of which go through ListZl.
 */
public class ZxdgActivity extends Activity  implements XListView.IXListViewListener {

	
	MyApplication myApp;
	
	/**
	 * strSql stays empty until the first ListZl run fills in the default condition, and later
	 * requests reuse it.
	 */
	String strBh,strServerIp,strPlotBh,strSql,strMkmc;
	String strAd_Fj,strAd_Dgbh,strAd_Url,strAd_Fjbig,strId,strImageURI;
	String strAdPayGoldRb;
	int nPayGold;
	
	/**
	 * Index into listItem of the row most recently opened; handler code 5 removes exactly this
	 * index.
	 */
	int nCurrentRow;
	
	SimpleAdapter listItemAdapter;
	/**
	 * Backing list of listItemAdapter; it is changed only inside handleMessage, so all changes
	 * happen on the UI thread.
	 */
	ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();
	
	
	XListView listViewZl;
	/**
	 * Page counters, overwritten by the server's iCurrentPage and iTotalPage after every
	 * successful fetch.
	 */
	int nCurrentPage;
	int nTotalPage;
	private Handler mHandler;

	TextView textTitle;
	Dialog waitDialog;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxdg);

		 // Lifts the thread policy so network or disk work on the main thread raises no StrictMode
		 // penalty.
		 if (Build.VERSION.SDK_INT >= 14) {
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()          
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);        
		 }
		myApp = (MyApplication)this.getApplication();
		 Bundle bundle =this.getIntent().getExtras();
		 strServerIp = myApp.getServerIp();
		 strBh= myApp.getLoginBh();
		 strPlotBh=myApp.getPlotBh();
		 strAdPayGoldRb=myApp.getAdPayGoldRb();
		 strMkmc=bundle.getString("Mkmc");
		 nCurrentPage=1;
		 strSql="";
		 
		 textTitle=(TextView)findViewById(R.id.textTitle);
		 textTitle.setText(bundle.getString("Mkmc"));
			
		 // Each row map feeds message, author and logo into the item layout; logo holds a drawable
		 // resource id, not text.
		 listItemAdapter=new SimpleAdapter(this,listItem,
					 R.layout.itemzxdg,
					   new String[]{"message","author","logo"},
					   new int[]{R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo});
		 
		 strAd_Fj=bundle.getString("Ad_Fj");
		 strAd_Url=bundle.getString("Ad_Url");
		 strAd_Dgbh=bundle.getString("Ad_Dgbh");
		 strAd_Fjbig=bundle.getString("Ad_Fjbig");
		 nPayGold=0;

		 final ImageView imageViewAd=(ImageView)findViewById(R.id.imageViewAd);
		 

			// Message codes: 1 ad image ready, 2 first page loaded, 3 fetch failed, 4 delete
			// failed, 5 delete succeeded, 6 further page loaded, 8 gold credited, 9 large ad image
			// ready.
			mHandler = new Handler(){  
			      public void handleMessage(Message msg) {  
			        switch (msg.what) {  
					        case 1: 
					        	if(msg.obj!=null){
					    			imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
					        	}
					        	break;
					        case 2: 
					        	if(waitDialog!=null)
					        		waitDialog.cancel();
					        	// A first-page result replaces everything, so a refresh never
					        	// duplicates rows.
					        	listItem.clear();
					        	listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					        	listItemAdapter.notifyDataSetChanged();
					        	listViewZl.stopRefresh();
					        	listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					        	break;	
					        case 3: 
					        	if(waitDialog!=null)
					        		waitDialog.cancel();
					        	Toast.makeText(ZxdgActivity.this,"获取数据失败，请重试!",
									       Toast.LENGTH_LONG).show();
					        	listViewZl.stopRefresh();
					        	listViewZl.stopLoadMore();
					        	break;
					        case 4:
					        	Toast.makeText(ZxdgActivity.this,"删除失败，请重试!",
									       Toast.LENGTH_LONG).show();
					        	break;
					        case 6: 
					        	if(waitDialog!=null)
					        		waitDialog.cancel();
					        	// Later pages are appended after the rows already shown.
					        	listItem.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					        	listItemAdapter.notifyDataSetChanged();
					        	listViewZl.stopLoadMore();
					        	break;
					        case 5:
					        	// Removes the row remembered when it was opened, which matches the
					        	// id sent to the server by SetDeleteFlag.
					        	listItem.remove(nCurrentRow);
				        		listItemAdapter.notifyDataSetChanged();

					        	break;
					        case 8:
					        	Toast toast = new Toast(getApplicationContext());
						           View layout = getLayoutInflater().inflate(R.layout.ehometoast,null);
								     
								   ImageView imageLogo =(ImageView)layout.findViewById(R.id.imageLogo);
								   imageLogo.setImageResource(R.drawable.gold);
						           TextView txtMsg=(TextView)layout.findViewById(R.id.textViewItemMessage);
						           // nPayGold is written by the payGold thread before it sends
						           // code 8, so the toast shows the amount just returned.
						           txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
						           toast.setDuration(Toast.LENGTH_SHORT);
						           toast.setView(layout);
						           toast.show();
						           break;
					        case 9: 
					        	strImageURI=msg.obj.toString();
								
								Intent intent = new Intent();
								Bundle bundle=new Bundle();
								bundle.putString("ServerIp", strServerIp);
								bundle.putString("Login_PlotBh", strPlotBh);
								bundle.putString("ImageURI", strImageURI);
								intent.putExtras(bundle);
								intent.setClass(ZxdgActivity.this,BrowPhotoActivity.class);
								startActivity(intent);
					        	break;					        
			        }  
			        super.handleMessage(msg);  
			      }  
			}; 
		   // An empty Ad_Fj extra hides the banner; the extra must be present, because equals is
		   // called on it.
		   if(!strAd_Fj.equals("")){
  	    	new Thread(){
  	    		public void run(){
  	    			Message msg = new Message();
     	    		msg.what=1;
     	    		// For example, file name a.jpg gives strServerIp + "/adtffj/a.jpg", which
     	    		// returnBitMap caches locally as a.jpg.
     	    		String strImageFj=strServerIp+"/adtffj/"+strAd_Fj;
     	    		msg.obj=returnBitMap(strImageFj,strAd_Fj);
     	    		if ( msg.obj !=null){
     	      		  mHandler.sendMessage(msg);
     	      		 }

  	    		} }.start();

		   }
		   else{
			   imageViewAd.setVisibility(View.GONE);

		   }
		 
			// Gold is requested first. After that, a non-empty ad URL wins and opens in a viewer.
			// Otherwise a non-empty Ad_Fjbig triggers the large-image download.
			imageViewAd.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v){

			    	payGold();

			    	if(!strAd_Url.equals("")){
				    Intent intent = new Intent();
				    intent.setData(Uri.parse(strAd_Url));
				    intent.setAction(android.content.Intent.ACTION_VIEW);
				    startActivity(intent);
				    }
				    else if(!strAd_Fjbig.equals("")){
					   	new Thread(){
		  	    		public void run(){
		  	    			Message msg = new Message();
		     	    		msg.what=9;
		     	    		// The large image's URL and cache name are both built from strAd_Fj
		     	    		// with a "big" prefix, so it is cached apart from the small banner.
		     	    		String strImageFj=strServerIp+"/adtffj/big"+strAd_Fj;
		     	    		msg.obj=returnBitMap(strImageFj,"big"+strAd_Fj);
		     	    		if ( msg.obj !=null){
		     	      		  mHandler.sendMessage(msg);
		     	      		 }
	
		  	    		} }.start();
	
				    }
			    }
			});
		   
		   ImageButton buttonNew=(ImageButton)findViewById(R.id.imageButtonRight);
		   buttonNew.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v){

					Intent intent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("Login_Bh", strBh);
					intent.putExtras(bundle);
					intent.setClass(ZxdgActivity.this,SetZxdgActivity.class);
					// Request code 101 is not handled in onActivityResult, so returning from this
					// screen changes nothing here.
					startActivityForResult(intent,101);
			    }
			});		
		   
		   ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		   buttonClose.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v){
			    	finish();
			    }
			});					   
		   listViewZl=(XListView)findViewById(R.id.listViewZl);
		   listViewZl.setPullLoadEnable(true);
		   listViewZl.setPullRefreshEnable(true);
		   listViewZl.setXListViewListener(this);		  
		   listViewZl.setAdapter(listItemAdapter);
		   listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			    @Override
			    public void onItemClick(AdapterView<?> arg0, View arg1,
			   	int index, long arg3) {
				 // the list header occupies position 0
				 int i= index -1 ;
				 // The adjusted index can reach listItem.size() when the footer row is tapped, and
				 // such a tap is ignored.
				 if (i >= listItem.size()) { 
		    	   System.out.println("found index>size error"); } 
			     else{ 
				  String title=listItem.get(i).get("title").toString();
				  String message=listItem.get(i).get("message").toString();
				  strId=listItem.get(i).get("id").toString();
				  String strMansl=listItem.get(i).get("mansl").toString();
				  // The row index and strId are kept so that a later delete confirmation acts on
				  // this row.
				  nCurrentRow=i;
				  

					Intent intent = new Intent();
					Bundle bundle=new Bundle();
					bundle.putString("Mkmc", strMkmc);
					bundle.putString("Rqzd", listItem.get(i).get("rqzd").toString());
					bundle.putString("Zxinfo", listItem.get(i).get("zxinfo").toString());
					bundle.putString("Mansl", strMansl);
					bundle.putString("Slbz", listItem.get(i).get("slbz").toString());
					bundle.putString("Phone", listItem.get(i).get("phone").toString());
					bundle.putString("Zxgs", listItem.get(i).get("zxgs").toString());
					bundle.putString("Xkzh", listItem.get(i).get("xkzh").toString());
					bundle.putString("Rqstart", listItem.get(i).get("rqstart").toString());
					bundle.putString("Zxht", listItem.get(i).get("zxht").toString());
					bundle.putString("Zxtz", listItem.get(i).get("zxtz").toString());
					intent.putExtras(bundle);
					intent.setClass(ZxdgActivity.this,BrowZxdgActivity.class);
					// Request code 100 lets onActivityResult recognise returns from the detail
					// screen.
					startActivityForResult(intent,100);
			  
			     } }});
		   
			   // Initial load of page 1, which arrives as code 2.
			   ListZl();		   
		   
	}

	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
        
        // Only an OK result from the detail screen triggers deletion; cancelled returns or other
        // request codes do nothing here.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
        	SetDeleteFlag();
        }
	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches page nCurrentPage on a new thread, turns each JSON record into a row map and posts
     * the pages to the handler. The server must return iTotalPage, iCurrentPage and aaData.
     */
    public void ListZl(){
   	 
   	 new Thread(){
   		 
   	    	public void run(){
   	    		try{
   	    			String strTmpSql;
   	    			// Default condition selects records whose bxdw is the logged-in user and whose
   	    			// flagd is 0, that is, records not marked deleted.
   	    			if(strSql.equals(""))
   	    				strSql="where bxdw='"+strBh+"' and flagd=0";
   	    			// the server expects the condition URL-encoded twice
   	    			strTmpSql= URLEncoder.encode(strSql,"UTF-8");
   	    			// With double encoding a space becomes "+" and then "%2B", and a quote becomes
   	    			// "%27" and then "%2527".
   	    			strTmpSql =URLEncoder.encode(strTmpSql,"UTF-8");
   	    			String httpUrl = strServerIp+"/zxdgAction!MobileList.action"+"?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);   
   	    			HttpGet httpGet = new HttpGet(httpUrl);   
		            HttpClient httpClient = new DefaultHttpClient();                 
		             HttpResponse httpResponse = httpClient.execute(httpGet);   
		            String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		            httpClient.getConnectionManager().shutdown();
			  		JSONObject jsonobjectTest = new JSONObject(resultString);
		            // The server's page numbers overwrite the local counters, which onLoadMore
		            // then compares.
		            nTotalPage=jsonobjectTest.getInt("iTotalPage");
		            nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
		            
			        JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");  
		            ArrayList<HashMap<String,Object>> pageItems=new ArrayList<HashMap<String,Object>>();  
					    for(int i=0;i<jsonArray.length();i++){  
					    JSONObject jsonobject=jsonArray.getJSONObject(i); 
					    String strId=Integer.toString(jsonobject.getInt("id"));
				    	String strTitle=jsonobject.getString("bh");
				    	String strMessage="进场日期:"+jsonobject.getString("rqstart")+
				    			"\r\n装修公司:"+jsonobject.getString("zxgs")
				    			+"\r\n装修情况:"+jsonobject.getString("zxinfo");
				    	String strAuthor="登记日期:"+jsonobject.getString("rqzd");
				    	// mansl is trimmed, so whitespace-only values count as empty when the logo
				    	// is chosen below.
				    	String strMansl=jsonobject.getString("mansl").trim();
			 
				    	HashMap<String,Object> map=new HashMap<String,Object>();
				      	
				    	map.put("id",strId);
				    	
				    	map.put("title",strTitle);
				      	map.put("message",strMessage);
				      	map.put("author",strAuthor);
				      	map.put("mansl",strMansl);
				      	
				      	map.put("phone", jsonobject.getString("phone").trim());
				      	map.put("zxgs", jsonobject.getString("zxgs").trim());
				      	map.put("xkzh", jsonobject.getString("xkzh").trim());
				      	map.put("rqstart", jsonobject.getString("rqstart").trim());		
				      	map.put("zxtz", jsonobject.getString("zxtz").trim());
				      	map.put("zxht", jsonobject.getString("zxht").trim());
				      	map.put("rqzd", jsonobject.getString("rqzd").trim());
				      	map.put("slbz", jsonobject.getString("slbz").trim());
				      	map.put("zxinfo", jsonobject.getString("zxinfo").trim());
				      	// A non-empty mansl selects the zxdglogoysl icon; otherwise the row gets
				      	// zxdglogonsl.
				      	if(!strMansl.equals(""))
				      		map.put("logo", R.drawable.zxdglogoysl);
				      	else
					      	map.put("logo", R.drawable.zxdglogonsl);				      		
				      	pageItems.add(map);
				      	
				    }
					 // Page 1 goes out as code 2 (replace); any later page goes out as code 6
					 // (append).
					 if(nCurrentPage==1)
	    	    	     mHandler.obtainMessage(2, pageItems).sendToTarget();
	    	    	else
	    	    	     mHandler.obtainMessage(6, pageItems).sendToTarget();
   	    	}
   	    	catch(Exception e){
  	    		e.printStackTrace();                  
  	    		// Undoes the increment made by onLoadMore so the next pull asks for the same page
  	    		// again; a failed page 3 sets the counter back to 2.
  	    		if(nCurrentPage>1) nCurrentPage--;
  	    		mHandler.sendEmptyMessage(3);
   	    	}
   	    }    
   	 }.start(); 
    }

      /**
       * Asks the server to flag the record in strId as deleted on a worker thread. The response
       * body is not read, so any completed request counts as success (code 5). Only an exception
       * sends code 4.
       */
      public void SetDeleteFlag(){  	 
      	   	 new Thread(){
      	    	public void run(){
      		    	try{

      	      			String httpUrl = strServerIp+"/zxdgAction!MobileSetDeleteFlag.action?id="+strId;   
      			  		HttpGet httpGet = new HttpGet(httpUrl);   
      			  		HttpClient httpClient = new DefaultHttpClient();                 
      			  		  httpClient.execute(httpGet);          
      			  		  httpClient.getConnectionManager().shutdown();
      			  		  mHandler.sendEmptyMessage(5);
      				  					  	    			   
      		    	}
      		    	catch(Exception e){
      		    		e.printStackTrace();
      		    		mHandler.sendEmptyMessage(4);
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
     * Returns a file Uri for the image, downloading it only when it is not already cached under
     * wuyequan/adtffj on external storage. It returns null when storage is not mounted or the
     * download fails. Callers run on worker threads, hence the runOnUiThread toast.
     */
    public Uri returnBitMap(String url ,String filename){
		 String strDir = Environment.getExternalStorageDirectory().getPath();
         Uri uri;
         if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	   File mars_file = new File(strDir + "/wuyequan/adtffj");
        	   if (!mars_file.exists())
        	   {
        	    mars_file.mkdirs();
        	    }

        	   File file = new File(strDir + "/wuyequan/adtffj/" + filename);
                // A cached file is reused as is, with no network request, so a changed server
                // image under the same name is never fetched again.
                if (file.exists())
                {
                    uri = Uri.fromFile(file);
                }
        	   else{

    	HttpURLConnection conn = null;
    	InputStream is = null;
    	FileOutputStream fos = null;
    	try  
    	{  
    	URL myFileUrl = new URL(url);  
    	conn = (HttpURLConnection) myFileUrl.openConnection();  
    	// Five-second limit for connecting only; no read timeout is set, so a stalled transfer can
    	// block the worker thread.
    	conn.setConnectTimeout(5000);  
    	conn.setDoInput(true);  
    	conn.connect();  
    	// download to a temporary file first, then rename it into place
    	File filetmp= new File(strDir + "/wuyequan/adtffj/tmp" + filename);
    	        is = conn.getInputStream();  
    	        fos = new FileOutputStream(filetmp);
    	        int len;  
    	        byte[] buffer = new byte[1024];
    	        while ((len = is.read(buffer)) != -1) {
    	            fos.write(buffer, 0, len);
    	        }

    	        is.close();  
    	        fos.close();   
    	        filetmp.renameTo(file);
                uri = Uri.fromFile(file);
           } catch (IOException e)   
    	{  
    	e.printStackTrace();
    	uri=null;
    	}
    	finally
    	{
    	// The streams may already be closed on the success path; closing again here covers an
    	// exception thrown mid-copy.
    	try { if (is != null) is.close(); } catch (IOException e) { }
    	try { if (fos != null) fos.close(); } catch (IOException e) { }
    	if (conn != null) conn.disconnect();
    	}
        	   }
         }
         else{
        	 uri=null;
        	 runOnUiThread(new Runnable() {
        	 	@Override
        	 	public void run() {
        	 		Toast.makeText(ZxdgActivity.this,"请先安装好SD卡", Toast.LENGTH_LONG).show();
        	 	}
        	 });
         }
		return uri;  
	 }	
    
    
	/**
	 * Resetting to page 1 makes ListZl post code 2, which replaces the list.
	 */
	public void onRefresh() {
		nCurrentPage=1;
		ListZl();
	}

		@Override
		public void onLoadMore() {
			// With nTotalPage 3 and nCurrentPage 3, the load-more spinner stops and no request is
			// sent.
			if(nCurrentPage>=nTotalPage){
				listViewZl.stopLoadMore();
				return;
			}
			
			nCurrentPage++;
			ListZl();
		}
		
		  /**
		   * Credits gold for the banner under the rule in strAdPayGoldRb. With "2" the slot pays
		   * once ever, with "3" once per calendar day, and any other value pays on every click.
		   * The date is stored under the slot number before the request is made.
		   */
		  public void payGold(){
			 
			   	//广告栏位赚取金币（支持每日赚取，每个广告栏位只赚取一次）
			  final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);
		      final String strPay=share.getString(strAd_Dgbh,"");
		      String strDate=(new JspCalendar()).getDate(); 
		      Boolean bPay=true;
		      if(strAdPayGoldRb.equals("2")){
		    	  bPay=strPay.equals(""); 
		      }
		      else if(strAdPayGoldRb.equals("3")){
		    	  bPay=!strPay.equals(strDate); 
		      }
		      if(bPay){
		    	    SharedPreferences.Editor editor = share.edit();
	                editor.putString(strAd_Dgbh, strDate);
	                editor.commit();

   		    	 new Thread(){
   		    	    	public void run(){
   		    		    	try{
         	    			    String strDgbh = strAd_Dgbh;

   		   	    			    String httpUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
   		   				        HttpGet httpGet = new HttpGet(httpUrl);   
   								HttpClient httpClient = new DefaultHttpClient();                 
   								HttpResponse httpResponse = httpClient.execute(httpGet);   
   								String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
   								httpClient.getConnectionManager().shutdown();
  		   				        // The body must be a plain integer; anything else throws, and the
  		   				        // catch restores the previous stored value so a later click can
  		   				        // try again.
  		   				        nPayGold=Integer.parseInt(resultString);
   		    		    		if(nPayGold > 0)
   		    		    			mHandler.sendEmptyMessage(8);
   		   				 
   		    		    		}
   		    		    	catch(Exception e){
   		    		    		e.printStackTrace();
   		    		    		share.edit().putString(strAd_Dgbh, strPay).commit();
   		    		    	}
   		    		    }    
   	    		 }.start();
		      }

	  }		


}
