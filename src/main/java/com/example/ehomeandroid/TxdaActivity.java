/*
 * Shows a screen with three fixed directory entries, each opening its own activity, above an
 * optional ad banner. onCreate reads the server address and login values from the application
 * object and the ad fields from the launching intent. It then starts worker threads: ListZl fills
 * listItem, and returnBitMap downloads the banner when an ad file name is given. Those threads
 * post numbered messages to mHandler, which runs on the main thread and binds the list (3),
 * reports failure (4), shows the banner (1), shows the gold toast (8) or opens the large image
 * (9). Clicking the banner calls payGold and then opens the ad link or the large image.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

/*
 * 通讯录
 */
public class TxdaActivity extends Activity {
	/**
	 * Rows for the list, each a map with keys id, logo, title and message; ListZl's worker fills
	 * it, the adapter shows it, and the item click handler indexes it by position.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	ListView listViewZl;
	/**
	 * Created and shown by ListZl; handler cases 3 and 4 cancel it once the list is ready or has
	 * failed.
	 */
	Dialog waitDialog;
	
	/**
	 * Built in onCreate on the main thread, so messages posted by worker threads are handled
	 * there, where views may be touched.
	 */
	private Handler mHandler;
	String strServerIp,strBh,strPlotBh,strAd_Fj,strAd_Url,strImageURI;
	MyApplication myApp; 
	int nCurrentPage,nTotalPage;
	int nScreenWidth,nScreenHeight;
	String strAdPayGoldRb,strAd_Dgbh,strAd_Fjbig;
	/**
	 * Gold amount parsed from the server reply in payGold; handler case 8 reads it for the toast
	 * text.
	 */
	int nPayGold;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txda);
		
		// From API 14 upward, the main thread's StrictMode policy is set to permit everything, so
		// disk or network work there is not flagged.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		myApp = (MyApplication) this.getApplication();
		// Later lines call equals on strAd_Fj, strAd_Url and strAd_Fjbig, so the caller must pass
		// these extras as non-null strings, using empty strings when there is no ad.
		Bundle bundle = getIntent().getExtras();
		strServerIp = myApp.getServerIp();	
		strBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
		strAdPayGoldRb = myApp.getAdPayGoldRb();
		
		nCurrentPage = 1;
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;  
		nScreenHeight = dm.heightPixels;
		
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		strAd_Dgbh = bundle.getString("Ad_Dgbh");
		strAd_Fjbig = bundle.getString("Ad_Fjbig");
		nPayGold = 0;
		TextView textViewl = (TextView) findViewById(R.id.textTitle);
		textViewl.setText("通讯录");
		
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);
      mHandler  = new Handler(){  
          @Override  
          //重写handleMessage方法,根据msg中what的值执行不同的动作。  
          public void handleMessage(Message msg){  
              switch (msg.what) {  
              // obj is the file Uri returned by returnBitMap; it is turned into text and parsed
              // back into a Uri for the banner.
              case 1:
            	  imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
                  break;
                  
              // The list data is ready, and the adapter is bound here because views may only be
              // changed on the main thread.
              case 3:
              		if(waitDialog!=null)
              			waitDialog.cancel();
              		//随便设定一个标题栏的标题 
              		setTitle("通讯录");
              		//生成适配器的Item和动态数组对应的元素
              		SimpleAdapter listItemAdapter = new SimpleAdapter(TxdaActivity.this,
              				listItem,//数据源
              				R.layout.itemtxda,//ListItem的XML实现
              				//动态数组与ImageItem对应的子项       
              				new String[] {"title", "message", "logo"}, 
              				//ImageItem的XML文件里面的一个ImageView,两个TextView ID
              				new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.imageLogo}
              		);
              		//添加并且显示
              		listViewZl.setAdapter(listItemAdapter);
              		break;    
              case 4:
              		if(waitDialog!=null)
              			waitDialog.cancel();
          			Toast.makeText(TxdaActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
                  	break;
              // Sent only when nPayGold is above zero; it shows a custom toast with the gold icon
              // and the amount.
              case 8:
            	  Toast toast = new Toast(getApplicationContext());
            	  View layout = getLayoutInflater().inflate(R.layout.ehometoast, null);
            	  ImageView imgLogo=(ImageView)layout.findViewById(R.id.imageLogo);
            	  imgLogo.setImageResource(R.drawable.gold);
            	  TextView  txtMsg=(TextView)layout.findViewById(R.id.textViewItemMessage);
            	  txtMsg.setText("您本次点击广告获得金币:"+Integer.toString(nPayGold)+"个");
            	  toast.setDuration(Toast.LENGTH_SHORT);
            	  toast.setView(layout);
            	  toast.show();
            	  break;
              // obj is the local Uri of the large ad image, passed with the server address and
              // plot number to BrowPhotoActivity.
              case 9:
                  strImageURI = msg.obj.toString();
                  Intent intent = new Intent();
                  Bundle bundle = new Bundle();                   
                  bundle.putString("ServerIp",strServerIp);
                  bundle.putString("Login_PlotBh",strPlotBh);
                  bundle.putString("ImageURI",strImageURI);                   
                  intent.putExtras(bundle);
                  intent.setClass(TxdaActivity.this,BrowPhotoActivity.class);
                  startActivity(intent);
                  break;
              }  
          super.handleMessage(msg);  
          }  
      };  	
		
        // With a file name such as a.jpg, the banner is fetched from strServerIp + "/adtffj/a.jpg"
        // and cached under the same name; with an empty name, the banner is collapsed to zero
        // height.
        if (!strAd_Fj.equals("")) {
        	new Thread(){  
                public void run() {  
	        		Message msg = new Message();
	      		    msg.what = 1;
	      		    String strImageFj =strServerIp+"/adtffj/"+strAd_Fj;
	      		    msg.obj = returnBitMap(strImageFj,strAd_Fj);
	      		    // A null Uri means storage was not mounted or the download failed, so no
	      		    // message is sent and the banner stays as it is.
	      		    if (msg.obj == null) {
	      		    	return;
	      		    } else {
	      		    	mHandler.sendMessage(msg);
	      		    	return;
	      		    }
                }  
            }.start();  			
		} else {
      	  ViewGroup.LayoutParams para;
      	  para = imageViewAd.getLayoutParams();
      	  para.height=0;
      	  imageViewAd.setLayoutParams(para);			
		}
        
        imageViewAd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Called before choosing an action, so every banner click goes through payGold's
				// per-ad limit check.
				payGold();
			    // A link takes priority; the large image is fetched only when there is no link and
			    // strAd_Fjbig is non-empty.
			    if (!strAd_Url.equals("")) {  
			       Intent intent=new Intent();    
			       intent.setData(Uri.parse(strAd_Url));  
			       intent.setAction(Intent.ACTION_VIEW);    
			       startActivity(intent);
			    } else if (!strAd_Fjbig.equals("")) { 
			    	new Thread(){  
		                public void run() {  
			        		Message msg = new Message();
			      		    msg.what = 9;
			      		    // The path is built from strAd_Fj, not strAd_Fjbig: for a.jpg it
			      		    // fetches /adtffj/biga.jpg and caches it as biga.jpg.
			      		    String strImageFj =strServerIp+"/adtffj/big"+strAd_Fj;
			      		    msg.obj = returnBitMap(strImageFj,"big"+strAd_Fj);
			      		    if (msg.obj == null) {
			      		    	return;
			      		    } else {
			      		    	mHandler.sendMessage(msg);
			      		    	return;
			      		    }
		                }  
		            }.start(); 
			    }
			}
        });
        
        ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				 finish();				
			}
        });	 
        
		//获取listview
		listViewZl=(ListView)findViewById(R.id.listViewZl);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {					
					// ids are stored as Integers 1 to 3, so toString yields "1", "2" or "3" for
					// the comparisons below.
					String strId = listItem.get(position).get("id").toString();
					Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The target screens receive empty ad fields and the row title as Mkmc.
                    bundle.putString("Ad_Fj", "");  
                    bundle.putString("Ad_Url", "");                   
                    bundle.putString("Mkmc", listItem.get(position).get("title").toString());
                    intent.putExtras(bundle);
                    if (strId.equals("1")) 
		            	intent.setClass(TxdaActivity.this, ContactActivity.class); 
                    else if (strId.equals("2"))
		            	intent.setClass(TxdaActivity.this, WytxActivity.class); 
                    else if (strId.equals("3"))                	
		            	intent.setClass(TxdaActivity.this, YwtxActivity.class);                     
		           startActivity(intent);
			}
		});

		//显示小区通讯录
		ListZl();	
	}
	
	//显示列表
	public void ListZl() {
		// 显示等待提示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is shown before the worker starts, so it stays visible until case 3 or 4
		// cancels it.
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		//显示对话框
		waitDialog.show();

        new Thread() {
            public void run() { 
    			try {
    	    		// Clearing first keeps repeated calls from adding the three rows twice.
    	    		listItem.clear();
    	    		//生成动态数组，加入数据
    	    		HashMap<String, Object> map = new HashMap<String, Object>();

    	    		map.put("id", 1);
    	     		map.put("logo", R.drawable.contactlogo);
    	    		map.put("title", "公共通讯");
    	    		map.put("message", "社会公共常用通讯录");
    	    		listItem.add(map);  
                    
    	    		map = new HashMap<String, Object>(); 
    	    		map.put("id", 2);
    	     		map.put("logo", R.drawable.wytx);
    	    		map.put("title", "物业通讯");
    	    		map.put("message", "小区物业通讯录");
    	    		listItem.add(map);  

    	    		map = new HashMap<String, Object>(); 
    	    		map.put("id", 3);
    	     		map.put("logo", R.drawable.ywtx);
    	    		map.put("title", "业委通讯");
    	    		map.put("message", "小区业委通讯录");
    	    		listItem.add(map);
    	    		
    	    		// Case 3 builds the adapter on the main thread from the rows just added.
    	    		mHandler.sendEmptyMessage(3);
    			}catch(Exception e){
    				e.printStackTrace();  
    				// Any exception while building rows shows the failure toast through case 4.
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
     * Returns a file Uri for an image cached under external storage, downloading it first if the
     * file is absent. It returns null when storage is not mounted or the download throws
     * IOException. It is called from worker threads, so the no-card toast is posted with
     * runOnUiThread.
     */
    public Uri returnBitMap(String url,String filename) { 
        String strDir = Environment.getExternalStorageDirectory().getPath();
        Uri picUri = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mars_file = new File(strDir + "/wuyequan/adtffj");
            if(!mars_file.exists()) {
            	mars_file.mkdirs();// 创建文件夹
            }
            File file = new File(strDir + "/wuyequan/adtffj/" + filename);
            // An existing file is reused without contacting the server, so a changed image under
            // the same name is not fetched again.
            if(file.exists()) {
                // 存在则直接返回Uri
            	picUri = Uri.fromFile(file);
            } else {
                // 不存在再去网络下载
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {        
                    URL myFileUrl = new URL(url);
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    // A 5000 ms limit applies to connecting only; no read timeout is set.
                    conn.setConnectTimeout(5000);
                    conn.setDoInput(true);
                    conn.connect();   

                    // Data goes to a tmp-prefixed file (a.jpg becomes tmpa.jpg) and is renamed
                    // afterwards, so a partial download never appears under the final name checked
                    // above.
                    File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"+filename);
                    is = conn.getInputStream();
                    fos = new FileOutputStream(filetmp);   
                    byte[] buffer = new byte[1024];
                    int len;
                    while((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    is.close();
                    fos.close();
                    
                    filetmp.renameTo(file);
                    picUri = Uri.fromFile(file);//将文件转换为Uri  
                } catch (IOException e) {
                    e.printStackTrace();  
                } finally {
                    // On success the streams are already closed; these guarded closes cover the
                    // failure path, and the connection is disconnected either way.
                    try { if (is != null) is.close(); } catch (IOException e) { }
                    try { if (fos != null) fos.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                }  
            }
        } else {
        	//没有SD卡的处理方式
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(TxdaActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }       
        return picUri;
    }
    
	/**
	 * Limits payouts per ad number, strAd_Dgbh, using a stored date. With mode "2" the ad pays
	 * once ever: any stored value returns early. With mode "3" it pays once per day: returning
	 * early only when the stored value equals today's date. Any other mode has no local limit.
	 * When allowed, it records today's date and asks the server for the payout on a worker thread.
	 */
	public void payGold() {
		final SharedPreferences share = getSharedPreferences("wuyequan",MODE_PRIVATE);
		final String strPay = share.getString(strAd_Dgbh, "");
		String strDate = new JspCalendar().getDate();
		// For example, in mode "3", a value stored on an earlier day differs from today's date, so
		// the payout goes ahead and overwrites it.
		if (strAdPayGoldRb.equals("2")) {
			if (!strPay.equals(""))
				return;
		} else if (strAdPayGoldRb.equals("3")) {
			if (strPay.equals(strDate))
				return;
		}
		// The payout is recorded before the request is sent, so a second click while the request
		// is running is already blocked, and the record is undone if the request fails.
		SharedPreferences.Editor editor = share.edit();
		editor.putString(strAd_Dgbh, strDate);
		// commit writes synchronously, so the record exists before the thread starts.
		editor.commit();
        new Thread() {
            public void run() { 
                try {  
                	 String strDgbh = strAd_Dgbh;                 	
                	 // The request identifies the ad, the plot and the logged-in user through
                	 // query parameters.
                	 String baseUrl = strServerIp+"/houseAction!MobilePayGold.action?dgbh="+strDgbh+"&plotbh="+strPlotBh+"&loginbh="+strBh;
                     HttpGet httpGet = new HttpGet(baseUrl);
                     HttpClient httpClient = new DefaultHttpClient();
                     HttpResponse httpResponse = httpClient.execute(httpGet);

                     String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                     httpClient.getConnectionManager().shutdown();
                     // A reply that is not a plain integer throws NumberFormatException, which
                     // leads to the catch below.
                     nPayGold = Integer.parseInt(resultString);
                     // Zero or a negative amount is accepted silently, with no toast.
                     if (nPayGold > 0) {
                    	 mHandler.sendEmptyMessage(8); 	 
                     }
                } catch (Exception e) { 
                	e.printStackTrace();
                	// This restores strPay, the value read before this click, which may be an
                	// empty string.
                	share.edit().putString(strAd_Dgbh, strPay).commit();
                }  
            }
        }.start();
	}	 	
}
