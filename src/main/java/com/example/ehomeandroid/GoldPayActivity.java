/*
 * Shows a paged, searchable list of gift items that the logged-in household can exchange for gold
 * coins, and keeps the gold balance label current. onCreate reads login and location data from
 * MyApplication and wires the list, then starts ListZl and getGold, each on its own thread. Those
 * threads build their results and post numbered messages to mHandler, which changes listItem and
 * the views on the UI thread. nCurrentPage, nTotalPage and strFind are shared between the UI
 * callbacks and the worker threads. Tapping an affordable item opens SetGoldbuyActivity for a
 * result, and onActivityResult then updates the gold balance and the stock of the tapped row,
 * nCurrentRow.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class GoldPayActivity extends Activity implements XListView.IXListViewListener{
	XListView listViewZl;
	TextView textTitle,textMsg;
	SimpleAdapter listItemAdapter; 
	/**
	 * Backing rows for listItemAdapter, changed only inside mHandler, so worker threads hand over
	 * freshly built lists in messages instead of editing this one.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
	private Handler mHandler;
	String strLoginPhone,strFind;
	String strPlotBh,strPlotMc;
	String strServerIp;
	String strBh, strName,strGold, strKcsl;
	String strProvince,strCity,strArea;
	/**
	 * nCurrentPage is 1-based and is overwritten by the page number the server returns; nTotalPage
	 * comes from the last response and bounds onLoadMore; nCurrentRow is the list index of the
	 * item last sent for exchange.
	 */
	int nCurrentPage,nTotalPage,nCurrentRow;
	String strImageURI;
	String strAd_Dgbh,strAd_Fjbig;
	MyApplication myApp;
	boolean bFirstSetView;
	Dialog waitDialog;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goldpay);
		// Relaxes the thread policy to permit everything on the calling thread, including disk and
		// network access.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myApp=(MyApplication) this.getApplication();
		Intent intent=this.getIntent();   
		Bundle bundle=intent.getExtras();
		//获得页面传递的参数 
		strServerIp= myApp.getServerIp();
		strBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strName=myApp.getLoginName();
		strPlotMc=myApp.getPlotMc();
		strProvince=myApp.getProvince();
		strCity=myApp.getCity();
		strArea=myApp.getArea();
		strGold=Integer.toString(myApp.getGoldCount());
		nCurrentPage=1;
		strFind="";
		bFirstSetView=true;
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText("礼品兑换");

		// SimpleAdapter binds an Integer under "logo" as a drawable resource and otherwise parses
		// the value's string form as an image URI, so both the placeholder id and a cached file
		// Uri work.
		listItemAdapter=new SimpleAdapter(this,listItem,                                                
			R.layout.itemgoldpay,                                                            
			new String[] {"mc","bhlist","djlist","sllist","bz", "logo"},                                        
			new int[] {R.id.textViewItemMc,R.id.textViewItemBh,R.id.textViewItemDj,R.id.textViewItemSl,R.id.textViewItemBz,R.id.imageLogo}                     
		);
		
		textMsg=(TextView)findViewById(R.id.textMsg);
		textMsg.setText("房号:"+strBh+"        金币:"+strGold+"个");
		
		// Message codes in use: 2 replaces the list with a first page, 6 appends a later page, 3
		// reports a failed load, 4 redraws the gold label after getGold, and 5 redraws it and row
		// nCurrentRow's stock after an exchange.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
		    switch(msg.what)
		    {
		    case 0:
		    	break;
		    case 1:
		    	break;
		    case 2:
		    	if(waitDialog!=null)
		    		waitDialog.cancel();
		    	listItem.clear();
		    	// Clearing first means a refresh or a new search never keeps rows from the earlier
		    	// query.
		    	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
		    	listItemAdapter.notifyDataSetChanged();   
		    	listViewZl.stopRefresh();
		    	listViewZl.setRefreshTime(new JspCalendar().getDateTime());
		        break;
		    case 3:
		    	if(waitDialog!=null)
		    		waitDialog.cancel();
		        Toast.makeText(GoldPayActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
		    	// Both stop calls run because the failure may belong to either a pull-to-refresh
		    	// or a load-more.
		    	listViewZl.stopRefresh();
		    	listViewZl.stopLoadMore();
		        break;
		    case 4:
				textMsg.setText("房号:"+strBh+"        金币:"+strGold+"个");
		    	break;
		    case 5:
				textMsg.setText("房号:"+strBh+"        金币:"+strGold+"个");
				// The raw "sl" is updated along with the shown text because it is what the next
				// exchange of this row passes as Buy_Kcsl.
				listItem.get(nCurrentRow).put("sl", strKcsl);
				listItem.get(nCurrentRow).put("sllist", "剩余:"+strKcsl);
				listItemAdapter.notifyDataSetChanged();  
		    	break;
		    case 6:
		    	if(waitDialog!=null)
		    		waitDialog.cancel();
		    	listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
		    	listItemAdapter.notifyDataSetChanged();   
		    	listViewZl.stopLoadMore();
		        break;
		    case 7:
		    	break;
		    case 8:
		    	break;
		    case 9:
		    	break;
		    }
			super.handleMessage(msg);
			}
			};
		
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  finish();
			}
		});
		
		ImageButton buttonFind=(ImageButton)findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editMc = new EditText( GoldPayActivity.this );   
				// The id lets the dialog's button listener find this field through the dialog.
				editMc.setId(R.id.editTextFind);
				AlertDialog.Builder builder = new AlertDialog.Builder( GoldPayActivity.this );   
				builder.setTitle( "请输入名称" );   
				builder.setIcon(android.R.drawable.ic_dialog_info);   
				builder.setView( editMc );   
				builder.setPositiveButton( "确  定",   
				   new DialogInterface.OnClickListener()   
				   {   
					   public void onClick( DialogInterface dialog, int which )   
					   {   
						      //获取实例化后的名称   
						      EditText mEdit = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);   
						      strFind=mEdit.getText().toString();//可获得输入的名称   
						      dialog.dismiss();
						      // Resetting to page 1 makes ListZl post message 2, so the search
						      // results replace the list instead of being appended.
						      nCurrentPage=1;
						      ListZl();    
					   }   
				   });   
				   builder.setNegativeButton( "取  消", null );

				   builder.create().show();
			}
		});
		//初始化列表
		 listViewZl = (XListView)findViewById(R.id.listViewZl);
		 listViewZl.setPullLoadEnable(true);  
		 listViewZl.setPullRefreshEnable(true);  
		 listViewZl.setXListViewListener(this);
		 listViewZl.setAdapter(listItemAdapter);
		 
		 
		 listViewZl.setOnItemClickListener
		 (
		 	   new AdapterView.OnItemClickListener() 
		 	   { 
		 		   @SuppressLint("ShowToast") @Override 
		 		   public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		 		   { 
		 			  // position 0 is the list header
		 			  int nItemIndex=arg2-1;
		 			  if(nItemIndex<0||nItemIndex>=listItem.size())
		 			  {
		 				  System.out.println("found index>size error");
		 			  }
		 			  else
		 			  {
		 				  nCurrentRow=nItemIndex;
		 				  String strDj=listItem.get(nItemIndex).get("dj").toString();
		 				  // Compares whole coin counts, e.g. a balance of 50 and a price of 80
		 				  // gives the toast, while a price of 50 or less opens the exchange
		 				  // screen.
		 				  if(Integer.parseInt(strGold)<Integer.parseInt(strDj))
		 				  {
		 					  Toast.makeText(GoldPayActivity.this, "您的金币余额不够!",Toast.LENGTH_LONG).show();
		 				  }
		 				  else
		 				  {
		 					  Intent intent=new Intent();   
							  Bundle bundle=new Bundle();    
							  bundle.putString("Buy_Wzbh",listItem.get(nItemIndex).get("bh").toString());
							  bundle.putString("Buy_Wzmc",listItem.get(nItemIndex).get("mc").toString());
							  bundle.putString("Buy_Wzdj",listItem.get(nItemIndex).get("dj").toString());
							  bundle.putString("Buy_Kcsl",listItem.get(nItemIndex).get("sl").toString());
							  intent.putExtras(bundle); 
							  intent.setClass(GoldPayActivity.this, SetGoldbuyActivity.class);
				 			  // Request code 100 is the one onActivityResult checks before reading
				 			  // the returned extras.
				 			  startActivityForResult(intent, 100);
		 				  }
		 			  }
		 		   } 
		 	   }
		 );

		 // Both loads start at once on separate threads, so the list and the gold label update
		 // independently as each finishes.
		 ListZl();
		 
		 getGold();
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {    
    // -1 is Activity.RESULT_OK; any other result code is ignored.
    case -1: 
    	if(requestCode==100)
    	{ 		
	    	Bundle b = data.getExtras();
	    	String strSuccess = b.getString("Success");       
	    	// Success 1 or 2 updates only the stock, while 3 or 0 also takes a new gold balance;
	    	// any other value leaves both unchanged but still redraws row nCurrentRow.
	    	if(strSuccess.equals("1")||strSuccess.equals("2"))
	    	{
			  strKcsl=b.getString("Kcsl");
	    	}
	    	else if(strSuccess.equals("3")||strSuccess.equals("0"))
	    	{
	    		strGold=b.getString("Gold"); 
	    		strKcsl=b.getString("Kcsl");
	    	}
		    mHandler.sendEmptyMessage(5);
    	}
    	break;    
    }
    super.onActivityResult(requestCode, resultCode, data);    
    }
    
	public void ListZl()
	{
		// Each call starts a new thread, so overlapping calls, e.g. a refresh during a load-more,
		// each post their own result message.
		new Thread() 
        { 
          public void run() 
          { 
        	try {
        		// Each filter value is encoded twice: a space becomes + on the first pass and %2B
        		// on the second.
        		String strTmpFind=URLEncoder.encode(strFind, "UTF-8");
        		strTmpFind=URLEncoder.encode(strTmpFind, "UTF-8");
        		String strTmpProvince=URLEncoder.encode(strProvince, "UTF-8");
        		strTmpProvince=URLEncoder.encode(strTmpProvince, "UTF-8");
        		String strTmpCity=URLEncoder.encode(strCity, "UTF-8");
        		strTmpCity=URLEncoder.encode(strTmpCity, "UTF-8"); 
        		String strTmpArea=URLEncoder.encode(strArea, "UTF-8");
        		strTmpArea=URLEncoder.encode(strTmpArea, "UTF-8"); 
        		String baseUrl =new StringBuilder()   
          			.append(strServerIp).append("/goldwzAction!MobileList.action?plotbh=").append(strPlotBh)
          			.append("&province=").append(strTmpProvince)
          			.append("&city=").append(strTmpCity)
          			.append("&area=").append(strTmpArea)
          			.append("&find=").append(strTmpFind)
          			.append("&pageindex=").append(Integer.toString(nCurrentPage))
          			.toString(); 
          		HttpGet httpGet=new HttpGet(baseUrl);
          		HttpClient httpClient = new DefaultHttpClient(); 
          		HttpResponse httpResponse = httpClient.execute(httpGet);  
          		String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");   
          		httpClient.getConnectionManager().shutdown();
          		JSONObject jsonobjectTest = new JSONObject(resultString);
          		nTotalPage=jsonobjectTest.getInt("iTotalPage");
          		// The server's page number replaces the requested one and decides below whether
          		// the page is posted as 2 (replace) or 6 (append).
          		nCurrentPage=jsonobjectTest.getInt("iCurrentPage");
          		JSONArray jsonArray=jsonobjectTest.getJSONArray("aaData");
          		// pageItems is built here on the worker thread, and the handler then copies
          		// it into listItem on the UI thread.
          		ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
          		for(int i = 0; i <jsonArray.length();i++)  
                { 
                	JSONObject jsonobject = jsonArray.getJSONObject(i);   
                	String strId=Integer.toString(jsonobject.getInt("id"));
                	String strMc=jsonobject.getString("mc");
                	String strFileName=jsonobject.getString("photo");
                	// The photo name is both the last segment of the image URL and the cache file
                	// name used by returnBitMap.
                	String strUrl=strServerIp+"/goldwzfj/"+strFileName;
                	HashMap<String, Object> map = new HashMap<String, Object>(); 
                	map.put("id",strId);
                	map.put("mc",strMc);
                	map.put("bh",jsonobject.getString("bh").trim());
                	map.put("dj",jsonobject.getString("gold")); 
                	map.put("sl",jsonobject.getString("sl"));
                	map.put("bhlist","编号:"+jsonobject.getString("bh")); 
                	map.put("djlist","金币:"+jsonobject.getString("gold")+"个");
                	map.put("sllist","剩余:"+jsonobject.getString("sl")); 
                	map.put("bz","备注:"+jsonobject.getString("bz")); 
                	map.put("photo",jsonobject.getString("photo").trim());                    
                	// Rows without a photo use a bundled placeholder; otherwise "logo" holds the
                	// cached file's Uri, or null when returnBitMap could not supply one.
                	if(strFileName.equals(""))
                		map.put("logo",R.drawable.nophoto);
                	else
                	{
                		// Downloads run one after another on this thread, so each uncached photo
                		// adds to the time before the page is posted.
                		Uri logoURI=returnBitMap(strUrl,"goldwzfj",strFileName);
                		map.put("logo",logoURI);
                	}
                	pageItems.add(map);
                }
          		if(nCurrentPage==1)
          			mHandler.obtainMessage(2, pageItems).sendToTarget();
          		else
          			mHandler.obtainMessage(6, pageItems).sendToTarget();
        	} catch (Exception e) { 
        		e.printStackTrace();
        		// Steps back from the page that failed, e.g. a failed load of page 3 leaves
        		// nCurrentPage at 2, so the next load-more asks for page 3 again.
        		if(nCurrentPage>1) nCurrentPage--;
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
     * Returns a file Uri for the image cached at the external storage path wuyequan/dir/filename,
     * downloading url there first if the file is missing; gives null when the name resolves
     * outside dir or the download fails, and null with a toast when storage is not mounted.
     */
    public Uri returnBitMap(String url,String dir,String filename) {
        Uri uri=null;
        String strDir=Environment.getExternalStorageDirectory().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	File mars_file = new File(strDir+"/wuyequan/"+dir); 
    		if (!mars_file.exists()) { 
    			mars_file.mkdirs(); 
    		}
    		File file=new File(strDir+"/wuyequan/"+dir+"/" +filename);  
    		// Bytes go to this tmp-prefixed file first, so a partly written download never sits
    		// under the final name that the exists check treats as already cached.
    		File filetmp=new File(strDir+"/wuyequan/"+dir+"/tmp" +filename);  
    		// Rejects names that resolve outside the cache directory, e.g. a photo name containing
    		// ../ segments.
    		if(!isInsideDir(mars_file,file)||!isInsideDir(mars_file,filetmp))
    		{
    			return null;
    		}
    		if(file.exists())
			{
    			uri = Uri.fromFile(file);
			}
    		else
    		{
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only connecting is limited to 5 seconds; reading keeps the connection's
					// default timeout.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					// download to a temporary file first, then rename
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
			        byte[] buffer = new byte[1024];
			        int len=0;
			        while((len=is.read(buffer))!=-1){
			        	fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					filetmp.renameTo(file);	        
					uri = Uri.fromFile(file);
					return uri;
				} catch (IOException e) {

					e.printStackTrace();
					return null;
				} finally {
					// Closing again after the explicit closes above is harmless and covers paths
					// where an exception skipped them.
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
					}
				}
        }
        else
        {
        	// Posted to the UI thread because this method is called from ListZl's worker thread.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(GoldPayActivity.this,"请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }
        return uri;
	}

    /**
     * Appending the separator before the prefix test stops a sibling such as goldwzfj2/a.jpg from
     * passing as inside goldwzfj; canonical paths resolve .. segments first, and any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
	
	@Override 
	public void onLoadMore() 
	{
		// With nTotalPage 3 and nCurrentPage 3 there is no further page, so only the footer's
		// loading state is stopped.
		if(nCurrentPage>=nTotalPage)
		{
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage++;
		ListZl();
	}
	
	@Override 
	public void onRefresh() 
	{
		// Page 1 makes ListZl post message 2, which replaces every row with fresh data.
		nCurrentPage=1;
		ListZl();
	}
	
	/**
	 * Fetches the balance as a plain integer body, stores it in MyApplication and strGold, then
	 * posts 4; a body that is not an integer throws, is printed, and leaves the old balance shown.
	 */
	public void getGold()
	{  
		new Thread() 
        { 
          public void run() 
          { 
        	try {
        		String baseUrl =new StringBuilder()   
          			.append(strServerIp).append("/houseAction!MobileGetGold.action?plotbh=").append(strPlotBh)
          			.append("&loginbh=").append(strBh).toString();                      
                HttpGet httpGet=new HttpGet(baseUrl); 
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);  
                String strBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                httpClient.getConnectionManager().shutdown();
                myApp.setGoldCount(Integer.parseInt(strBody));
                strGold = strBody;
            	mHandler.sendEmptyMessage(4);
    		} catch (Exception e) { 
    			e.printStackTrace();
    		} 
		}   
	}.start();			
}
}
