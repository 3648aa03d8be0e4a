/*
 * Shows one item's details for the item and seller numbers passed in the starting intent, then
 * returns a quantity and a choice code to the caller. onCreate wires the buttons, creates the
 * main-thread Handler and calls getWzda, whose background thread fetches the item JSON and posts
 * message 8, or 9 on failure. showWzda fills the text views, starts one thread per non-empty image
 * name that runs returnBitMap and posts messages 1 to 5, then calls getBuypf, whose thread fills
 * listItemBuypf and posts 6 or 7 so showBuypf can add one row per review. Images are cached in a
 * folder on external storage and reused on later visits, and worker threads reach the views only
 * through mHandler.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class BrowSailwzActivity extends Activity {
	/**
	 * Read from the intent extras in onCreate and concatenated unencoded into every request URL;
	 * strSellerbh is also a path segment in the image URLs.
	 */
	String strWzbh;
	String strSellerbh;
	/**
	 * Created in onCreate before getWzda starts its thread, since every worker thread posts its
	 * result through this handler.
	 */
	private Handler mHandler;
	/**
	 * Written by the getWzda thread just before it posts message 8, then read on the main thread
	 * by showWzda.
	 */
	JSONObject jsonobjectWzda;
	ImageView imgPhoto, imgFzphoto1, imgFzphoto2, imgFzphoto3, imgFzphoto4;
	LinearLayout layoutBuypf, layoutWait, layoutBuy;
	/**
	 * Image file names from the item JSON, set in showWzda before each download thread starts; the
	 * handler reads them again to rebuild the cached file path and measure the image.
	 */
	String strPhoto, strFzphoto1, strFzphoto2, strFzphoto3, strFzphoto4;
	/**
	 * Cleared and refilled by the getBuypf thread, and read by showBuypf only after message 6
	 * arrives.
	 */
	ArrayList<HashMap<String, Object>> listItemBuypf = new ArrayList<HashMap<String, Object>>();
	EditText editSl;
	// 手机屏幕的宽，高，密度
    int nScreenWidth, nScreenHeight;
    float nScale;
	Dialog waitDialog;
	MyApplication myApp;
	ScrollView scrollViewBody;
	TextView textTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Waiting layout is shown and the body and buy bar hidden until showWzda swaps them once
		// the item data arrives.
		setContentView(R.layout.activity_brow_sailwz);
		myApp = (MyApplication) getApplication();
		// 接收相关参数
		Bundle bundle = this.getIntent().getExtras();
		// getExtras() is used without a null check, so the starting intent must carry a bundle
		// with these keys.
		strWzbh = bundle.getString("Wzbh");
		strSellerbh = bundle.getString("Sellerbh");
		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText("商品资料");
		
		// 读取屏幕参数
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		nScale = dm.density;
		editSl = (EditText) findViewById(R.id.editSl);
		imgPhoto = (ImageView) findViewById(R.id.imagePhoto);
		imgFzphoto1 = (ImageView) findViewById(R.id.imageFzphoto1);
		imgFzphoto2 = (ImageView) findViewById(R.id.imageFzphoto2);
		imgFzphoto3 = (ImageView) findViewById(R.id.imageFzphoto3);
		imgFzphoto4 = (ImageView) findViewById(R.id.imageFzphoto4);
		layoutBuypf = (LinearLayout) findViewById(R.id.layoutBuypf);
		
		layoutWait = (LinearLayout) findViewById(R.id.layoutWait);
		layoutWait.setVisibility(View.VISIBLE);
		scrollViewBody=(ScrollView)findViewById(R.id.scrollViewBody);
		scrollViewBody.setVisibility(View.GONE);
		layoutBuy = (LinearLayout) findViewById(R.id.layoutBuy);
		layoutBuy.setVisibility(View.GONE);
		
		// 关闭
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrowSailwzActivity.this.finish();
			}
		});
		Button buttonAddCart = (Button) findViewById(R.id.buttonAddCart);
		// Add-to-cart and buy both return the quantity text as typed, which may be empty, under
		// "Sl"; only the "Rb" value, "1" here and "2" for buy, tells the caller which button was
		// pressed.
		buttonAddCart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strSl=editSl.getText().toString();
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("Sl", strSl);
				bundle.putString("Rb", "1");
				intent.putExtras(bundle);
				// RESULT_OK with the extras is delivered to the activity that started this one for
				// a result.
				BrowSailwzActivity.this.setResult(RESULT_OK, intent);
				BrowSailwzActivity.this.finish();
			}
		});
		Button buttonBuy = (Button) findViewById(R.id.buttonBuy);
		buttonBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strSl=editSl.getText().toString();
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("Sl", strSl);
				bundle.putString("Rb", "2");
				intent.putExtras(bundle);
				BrowSailwzActivity.this.setResult(RESULT_OK, intent);
				BrowSailwzActivity.this.finish();
			}
		});
		
		// 添加一件
		Button buttonAddOne = (Button) findViewById(R.id.buttonAddOne);
		buttonAddOne.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strNumber = editSl.getText().toString();
				// An empty field counts as zero, so the first press gives "1"; "4" becomes "5".
				if (strNumber.equals(""))
					strNumber = "0";
				strNumber = Integer.toString(Integer.parseInt(strNumber) + 1);
				editSl.setText(strNumber);
			}
		});
		// 减少一件
		Button buttonDelOne = (Button) findViewById(R.id.buttonDelOne);
		buttonDelOne.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strNumber = editSl.getText().toString();
				// The count stops decreasing at 1 or below, or when the field is empty.
				if (strNumber.equals("") || Integer.parseInt(strNumber) <= 1)
					return;
				strNumber = Integer.toString(Integer.parseInt(strNumber) - 1);
				editSl.setText(strNumber);
			}
		});
		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so all view updates below run on the UI thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case 1:
					// A null obj means returnBitMap gave up: no storage, a path outside the cache
					// folder, or a download error.
					if (msg.obj != null){
						imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
						
						// The path is rebuilt from strPhoto to match the file returnBitMap wrote,
						// so the image's real size can be read.
						String strDir=Environment.getExternalStorageDirectory().getPath();
						String strFile=strDir+"/wuyequan/sailwzfj/"+strPhoto;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight
						// without allocating pixels.
						opts.inJustDecodeBounds = true; 
	                    BitmapFactory.decodeFile(strFile, opts);
	                    
	                    int bmpWidth=opts.outWidth;
	                    int bmpHeight=opts.outHeight;
	                    ViewGroup.LayoutParams para;
	                    para=imgPhoto.getLayoutParams();
	                    // Height is scaled to keep the image's aspect ratio at full screen width;
	                    // example: screen width 1080 and an 800x600 image give 1080*600/800 = 810
	                    // pixels.
	                    para.height=nScreenWidth*bmpHeight/bmpWidth;
                    	imgPhoto.setLayoutParams(para);
					}
					else {
						Toast.makeText(BrowSailwzActivity.this, "获取图片时出现错误!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					// Cases 2 to 5 repeat case 1 for the four detail images, each with its own
					// view, file-name field and message text.
					if (msg.obj != null){
						imgFzphoto1.setImageURI(Uri.parse(msg.obj.toString()));
						
						String strDir=Environment.getExternalStorageDirectory().getPath();
						String strFile=strDir+"/wuyequan/sailwzfj/"+strFzphoto1;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inJustDecodeBounds = true; 
	                    BitmapFactory.decodeFile(strFile, opts);
	                    
	                    int bmpWidth=opts.outWidth;
	                    int bmpHeight=opts.outHeight;
	                    ViewGroup.LayoutParams para;
	                    para=imgFzphoto1.getLayoutParams();
	                    para.height=nScreenWidth*bmpHeight/bmpWidth;
	                    imgFzphoto1.setLayoutParams(para);
					}
					else {
						Toast.makeText(BrowSailwzActivity.this, "获取详情图片1时出现错误!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					if (msg.obj != null){
						imgFzphoto2.setImageURI(Uri.parse(msg.obj.toString()));
						
						String strDir=Environment.getExternalStorageDirectory().getPath();
						String strFile=strDir+"/wuyequan/sailwzfj/"+strFzphoto2;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inJustDecodeBounds = true; 
	                    BitmapFactory.decodeFile(strFile, opts);
	                    
	                    int bmpWidth=opts.outWidth;
	                    int bmpHeight=opts.outHeight;
	                    ViewGroup.LayoutParams para;
	                    para=imgFzphoto2.getLayoutParams();
	                    para.height=nScreenWidth*bmpHeight/bmpWidth;
	                    imgFzphoto2.setLayoutParams(para);
					}
					else {
						Toast.makeText(BrowSailwzActivity.this, "获取详情图片2时出现错误!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 4:
					if (msg.obj != null){
						imgFzphoto3.setImageURI(Uri.parse(msg.obj.toString()));
						
						String strDir=Environment.getExternalStorageDirectory().getPath();
						String strFile=strDir+"/wuyequan/sailwzfj/"+strFzphoto3;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inJustDecodeBounds = true; 
	                    BitmapFactory.decodeFile(strFile, opts);
	                    
	                    int bmpWidth=opts.outWidth;
	                    int bmpHeight=opts.outHeight;
	                    ViewGroup.LayoutParams para;
	                    para=imgFzphoto3.getLayoutParams();
	                    para.height=nScreenWidth*bmpHeight/bmpWidth;
	                    imgFzphoto3.setLayoutParams(para);
					}
					else {
						Toast.makeText(BrowSailwzActivity.this, "获取详情图片3时出现错误!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 5:
					if (msg.obj != null){
						imgFzphoto4.setImageURI(Uri.parse(msg.obj.toString()));
						
						String strDir=Environment.getExternalStorageDirectory().getPath();
						String strFile=strDir+"/wuyequan/sailwzfj/"+strFzphoto4;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inJustDecodeBounds = true; 
	                    BitmapFactory.decodeFile(strFile, opts);
	                    
	                    int bmpWidth=opts.outWidth;
	                    int bmpHeight=opts.outHeight;
	                    ViewGroup.LayoutParams para;
	                    para=imgFzphoto4.getLayoutParams();
	                    para.height=nScreenWidth*bmpHeight/bmpWidth;
	                    imgFzphoto4.setLayoutParams(para);
					}
					else {
						Toast.makeText(BrowSailwzActivity.this, "获取详情图片4时出现错误!",
								Toast.LENGTH_LONG).show();
					}
					break;
				// Reviews arrived; showBuypf adds their rows under the item details.
				case 6:
					showBuypf();
					break;
				case 7:
					Toast.makeText(BrowSailwzActivity.this, "获取商品评论时出现错误!",
							Toast.LENGTH_LONG).show();
					break;
				// Item JSON is ready in jsonobjectWzda.
				case 8:
					showWzda();
					break;
				case 9:
					Toast.makeText(BrowSailwzActivity.this, "获取商品资料时出现错误!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		getWzda();
	}
	
	// 根据URL从网络或者从文件中获取图片
    public  Uri returnBitMap(String url,String filename) {
    	Uri uri;
    	String strDir=Environment.getExternalStorageDirectory().getPath();
        // All caching requires mounted external storage; otherwise the else branch shows a message
        // and returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // 创建文件夹
        	File mars_file = new File(strDir+"/wuyequan/sailwzfj");
            if (!mars_file.exists()) {
                mars_file.mkdirs();
            }
            // 创建文件
            final File file=new File(strDir+"/wuyequan/sailwzfj/"+filename);
            // Rejects names that resolve outside the cache folder, such as one containing "../",
            // before anything is read or written.
            if (!isInDir(mars_file, file)) {
                return null;
            }
            // 如果图片存在，则直接使用，不存在则从网络获取
            if(file.exists()){
                // A file already under the final name is reused with no network request.
                uri = Uri.fromFile(file);
                
            }else{
		        try {
		            URL myFileUrl = new URL(url);
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl
		                    .openConnection();
		            // Connect timeout in milliseconds.
		            conn.setConnectTimeout(5000);
		            conn.setDoInput(true);
		            conn.connect();
		            
		            // Data is written under a "tmp"-prefixed name and renamed afterwards, so an
		            // interrupted download never leaves a partial file under the name the exists()
		            // check above treats as a finished download.
		            final File filetmp=new File(strDir+"/wuyequan/sailwzfj/tmp"+filename);
		            // The temp name is checked on its own because prefixing "tmp" changes how the
		            // path resolves.
		            if (!isInDir(mars_file, filetmp)) {
		                conn.disconnect();
		                return null;
		            }
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						is = conn.getInputStream();
						fos = new FileOutputStream(filetmp);

						// Copies the response body in 1024-byte chunks until read returns -1 at
						// end of stream.
						byte[] buffer = new byte[1024];
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						is.close();
						fos.close();
					} finally {
						try { if (is != null) is.close(); } catch (IOException e) { }
						try { if (fos != null) fos.close(); } catch (IOException e) { }
						conn.disconnect();
					}
					filetmp.renameTo(file);
                    // 下载后直接读使用
                    uri = Uri.fromFile(file);
                    return uri;
            	  
		        } catch (IOException e) {
		            e.printStackTrace();
		            return null;
		        }
            }
        }
        else {
        	// 由后台线程调用，提示需在主线程显示
        	runOnUiThread(new Runnable() {
        		public void run() {
        			Toast.makeText(BrowSailwzActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        	return null;
        }
        // Reached only from the cached-file branch; the download branch returns earlier.
        return uri;
	}
	/**
	 * Compares canonical paths, which resolve "..", to decide containment. The separator is
	 * appended so that a sibling such as ".../sailwzfjX/a" does not pass as being inside
	 * ".../sailwzfj".
	 */
	private static boolean isInDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the caller returns null.
			return false;
		}
	}
	/**
	 * Runs the request on a new thread; the response must be a JSON array whose objects all carry
	 * id, rq, buyer, info and pfjg, or the parse fails and message 7 is sent.
	 */
	public void getBuypf() {
		new Thread() {
			@Override
			public void run() {
				try {
					String baseUrl = myApp.getServerIp()+"/buypfAction!MobileList.action?sellerbh="+strSellerbh+"&wzbh="+strWzbh;
					
					HttpGet httpGet = new HttpGet(baseUrl);
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            String resultString = EntityUtils.toString(httpResponse.getEntity(),
		                    "UTF-8");
		            // The body is fully read into resultString before the client is shut down.
		            httpClient.getConnectionManager().shutdown();
		            	
		            JSONArray jsonArray=new JSONArray(resultString);

                    // Cleared before refilling, so a repeated call replaces rather than appends
                    // entries.
                    listItemBuypf.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", jsonobject.getString("id"));
                        map.put("rq", jsonobject.getString("rq"));
                        // buyer, info and pfjg are trimmed; id and rq are stored as received.
                        map.put("buyer", jsonobject.getString("buyer").trim());
                        map.put("info", jsonobject.getString("info").trim());
                        map.put("pfjg", jsonobject.getString("pfjg").trim());
                        listItemBuypf.add(map);
                    }
					
					// Posted only after the whole list is built, so showBuypf never sees a partly
					// filled list.
					BrowSailwzActivity.this.mHandler.sendEmptyMessage(6);

				} catch (Exception e) {
					e.printStackTrace();
					BrowSailwzActivity.this.mHandler.sendEmptyMessage(7);
				}
			}
		}.start();
	}
	/**
	 * Runs on the main thread after message 6; appends rows without removing earlier ones, so it
	 * relies on being reached once per showWzda.
	 */
	public void showBuypf() {
		
		for (int i=0;i < listItemBuypf.size();i++){
			View buypfItemView=getLayoutInflater().inflate(R.layout.itembuypf, null);
			TextView textViewBuyer=(TextView)buypfItemView.findViewById(R.id.textViewBuyer);
			textViewBuyer.setText(listItemBuypf.get(i).get("buyer").toString());
			
			TextView textViewRq=(TextView)buypfItemView.findViewById(R.id.textViewRq);
			textViewRq.setText(listItemBuypf.get(i).get("rq").toString());
			
			TextView textViewPfjg=(TextView)buypfItemView.findViewById(R.id.textViewPfjg);
			textViewPfjg.setText(listItemBuypf.get(i).get("pfjg").toString());
			
			TextView textViewInfo=(TextView)buypfItemView.findViewById(R.id.textViewInfo);
			textViewInfo.setText(listItemBuypf.get(i).get("info").toString());
			
			layoutBuypf.addView(buypfItemView);
		}
		// With no reviews a single placeholder row is added, with empty buyer, date and rating and
		// a notice in the info field.
		if (listItemBuypf.size()<1){
			View buypfItemView=getLayoutInflater().inflate(R.layout.itembuypf, null);
			TextView textViewBuyer=(TextView)buypfItemView.findViewById(R.id.textViewBuyer);
			textViewBuyer.setText("");
			
			TextView textViewRq=(TextView)buypfItemView.findViewById(R.id.textViewRq);
			textViewRq.setText("");
			
			TextView textViewPfjg=(TextView)buypfItemView.findViewById(R.id.textViewPfjg);
			textViewPfjg.setText("");
			
			TextView textViewInfo=(TextView)buypfItemView.findViewById(R.id.textViewInfo);
			textViewInfo.setText("暂时还没有客户对此商品评论!");
			
			layoutBuypf.addView(buypfItemView);
		}
	}
	/**
	 * Fetches the item record on a new thread and reports through the handler: 8 when a non-empty
	 * body parses as a JSON object, 9 for an empty body, a network error or invalid JSON.
	 */
	public void getWzda() {
		new Thread() {
			@Override
			public void run() {
				try {
					String baseUrl = myApp.getServerIp()+"/sailwzAction!MobileGetWzda.action?sellerbh="+strSellerbh+"&wzbh="+strWzbh;
					
					HttpGet httpGet = new HttpGet(baseUrl);
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            String resultString = EntityUtils.toString(httpResponse.getEntity(),
		                    "UTF-8");
		            httpClient.getConnectionManager().shutdown();
		            
		            if (!resultString.equals("")){
		            	// Stored in the field before message 8 is sent, so showWzda reads a fully
		            	// parsed object.
		            	jsonobjectWzda = new JSONObject(resultString);
		            	BrowSailwzActivity.this.mHandler.sendEmptyMessage(8);
		            }	
		            else {
		            	BrowSailwzActivity.this.mHandler.sendEmptyMessage(9);
		            }
				} catch (Exception e) {
					BrowSailwzActivity.this.mHandler.sendEmptyMessage(9);
				}
			}
		}.start();
	}
	/**
	 * Runs on the main thread after message 8. Any missing key throws and is caught at the end, so
	 * later fields, image threads and getBuypf are skipped from that point on.
	 */
	public void showWzda() {
		
		try {
			// Swaps the waiting layout for the item body and buy bar before filling them.
			layoutWait.setVisibility(View.GONE);
			scrollViewBody.setVisibility(View.VISIBLE);
			layoutBuy.setVisibility(View.VISIBLE);
			
			TextView textViewMc = (TextView) findViewById(R.id.textViewMc);
			textViewMc.setText(jsonobjectWzda.getString("mc"));
			
			TextView textViewGg = (TextView) findViewById(R.id.textViewGg);
			textViewGg.setText(jsonobjectWzda.getString("gg"));
			
			TextView textViewSeller = (TextView) findViewById(R.id.textViewSeller);
			textViewSeller.setText(jsonobjectWzda.getString("sellermc"));
			
			TextView textViewDw = (TextView) findViewById(R.id.textViewDw);
			textViewDw.setText(jsonobjectWzda.getString("dw"));
			
			TextView textViewDj = (TextView) findViewById(R.id.textViewDj);
			textViewDj.setText("￥"+jsonobjectWzda.getString("djs"));
			
			
			TextView textViewYj = (TextView) findViewById(R.id.textViewYj);
			textViewYj.setText("原价:￥"+jsonobjectWzda.getString("yjs"));
			// Strike-through marks the original price as superseded by the current one.
			textViewYj.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// An original price of exactly "0.00" is hidden with INVISIBLE, which keeps its space
			// in the layout, unlike GONE.
			if (jsonobjectWzda.getString("yjs").equals("0.00")){
				textViewYj.setVisibility(View.INVISIBLE);
			}
			else {
				textViewYj.setVisibility(View.VISIBLE);
			}
			
			TextView textViewBz = (TextView) findViewById(R.id.textViewBz);
			textViewBz.setText("    "+jsonobjectWzda.getString("bz"));
			
			
			strPhoto=jsonobjectWzda.getString("photo");
			// Each image follows the same pattern: a non-empty name starts a download thread with
			// its own message code, and an empty name removes the view with GONE.
			if (!strPhoto.equals("")){
                new Thread() {    
                    public void run() {
                    	Message msg=new Message();
                    	msg.what=1;
// Image URL is the server address, "/sailwzfj/", the seller number and the file name.
String strFj_url=myApp.getServerIp()+"/sailwzfj/"+strSellerbh+"/"+strPhoto;
                    	// Blocks this worker thread until the image is cached or fails; a null
                    	// result reaches the handler and becomes an error message.
                    	msg.obj=returnBitMap(strFj_url,strPhoto);
                		mHandler.sendMessage(msg);
                    }
                }.start();
			}
			else {
				imgPhoto.setVisibility(View.GONE);
			}
			
			strFzphoto1=jsonobjectWzda.getString("fzphoto1");
			if (!strFzphoto1.equals("")){
                new Thread() {    
                    public void run() {
                    	Message msg=new Message();
                    	msg.what=2;
String strFj_url=myApp.getServerIp()+"/sailwzfj/"+strSellerbh+"/"+strFzphoto1;
                    	msg.obj=returnBitMap(strFj_url,strFzphoto1);
                		mHandler.sendMessage(msg);
                    }
                }.start();
			}
			else {
				imgFzphoto1.setVisibility(View.GONE);
			}
			
			strFzphoto2=jsonobjectWzda.getString("fzphoto2");
			if (!strFzphoto2.equals("")){
                new Thread() {    
                    public void run() {
                    	Message msg=new Message();
                    	msg.what=3;
String strFj_url=myApp.getServerIp()+"/sailwzfj/"+strSellerbh+"/"+strFzphoto2;
                    	msg.obj=returnBitMap(strFj_url,strFzphoto2);
                		mHandler.sendMessage(msg);
                    }
                }.start();
			}
			else {
				imgFzphoto2.setVisibility(View.GONE);
			}
			
			strFzphoto3=jsonobjectWzda.getString("fzphoto3");
			if (!strFzphoto3.equals("")){
                new Thread() {    
                    public void run() {
                    	Message msg=new Message();
                    	msg.what=4;
String strFj_url=myApp.getServerIp()+"/sailwzfj/"+strSellerbh+"/"+strFzphoto3;
                    	msg.obj=returnBitMap(strFj_url,strFzphoto3);
                		mHandler.sendMessage(msg);
                    }
                }.start();
			}
			else {
				imgFzphoto3.setVisibility(View.GONE);
			}
			
			strFzphoto4=jsonobjectWzda.getString("fzphoto4");
			if (!strFzphoto4.equals("")){
                new Thread() {    
                    public void run() {
                    	Message msg=new Message();
                    	msg.what=5;
String strFj_url=myApp.getServerIp()+"/sailwzfj/"+strSellerbh+"/"+strFzphoto4;
                    	msg.obj=returnBitMap(strFj_url,strFzphoto4);
                		mHandler.sendMessage(msg);
                    }
                }.start();
			}
			else {
				imgFzphoto4.setVisibility(View.GONE);
			}
			
			// Reviews are requested only after the item data has been shown, so their rows are
			// added below the filled body.
			getBuypf();
		} catch (Exception e) {
		}
	}
}
