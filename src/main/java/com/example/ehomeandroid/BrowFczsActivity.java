/*
 * Shows one record from the intent extras together with an optional attached photo, which opens
 * full-size in BrowPhotoActivity when tapped. When the "Fj" extra names a file, a background
 * thread calls returnBitMap to download it into wuyequan/fczsfj on external storage. The resulting
 * Uri is sent to mHandler as message 1. The handler, running on the UI thread, shows the image,
 * records its Uri in strImageURI, and resizes the view so the picture fills the screen width.
 * mHandler must exist before the thread starts, and strPhoto must be set before it, because both
 * the thread and the handler read them.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowFczsActivity extends Activity {

	/**
	 * Filled from DisplayMetrics in onCreate; nScreenWidth is what sets the photo height.
	 */
	int nScreenWidth,nScreenHeight;
	float nScale;
	
	Dialog waitDialog;
    private Handler mHandler;
	ImageView imgPhoto;
	
	String strTitle;
	String strPhoto;
	/**
	 * Stays null until the handler receives a non-null Uri, so a tap before the download finishes
	 * opens the viewer with a null "ImageURI".
	 */
	String strImageURI;
	
	TextView textTitle;
	
	MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fczs);
		
		myApp = (MyApplication) getApplication();
		
		Bundle bundle = getIntent().getExtras(); 
		strTitle = bundle.getString("Title");
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        nScale = dm.density;
		
		imgPhoto = (ImageView) findViewById(R.id.imagePhoto);
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(
				new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
		TextView textViewYzbh = (TextView) findViewById(R.id.textViewYzbh);
		textViewYzbh.setText(bundle.getString("Yzbh"));
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(bundle.getString("Rqzd"));
		
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setText("    "+bundle.getString("Message"));
		
		// Created in onCreate on the main thread, so handleMessage runs there and may touch
		// imgPhoto, even though the messages come from a worker thread.
		mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {        
                 switch(msg.what){                
	                 case 1:
	            		 if(msg.obj!=null){
	             			// msg.obj is the Uri returned by returnBitMap; concatenating with ""
	             			// yields its string form, which the photo viewer later receives.
	             			strImageURI = msg.obj+"";
	             			imgPhoto.setImageURI(Uri.parse(msg.obj+""));
	                    	String strDir  = Environment.getExternalStorageDirectory().getPath();			
	                		// Rebuilds the same path returnBitMap wrote to, so the bounds are read
	                		// from the cached file.
	                		String strFile = strDir+"/wuyequan/fczsfj/"+strPhoto;        		
	                		// 获得图片的宽和高，并不把图片载入内存
	                		BitmapFactory.Options opts = new  BitmapFactory.Options(); 
	                		// With inJustDecodeBounds set, decodeFile fills only outWidth and
	                		// outHeight and returns no bitmap, so the image is not loaded into
	                		// memory twice.
	                		opts.inJustDecodeBounds = true; 
	                		BitmapFactory.decodeFile(strFile, opts);
	                		int bmpWidth = opts.outWidth; 
	                		int bmpHeight = opts.outHeight;
	                    	
	            	    	//基于屏幕宽度调整图片高度  重新设置图象大小
	                    	
	            	        ViewGroup.LayoutParams para; 
	            	        para =  imgPhoto.getLayoutParams(); 
	            	        // Keeps the aspect ratio at full screen width: a 1080-pixel screen and
	            	        // an 800x600 image give 1080*600/800 = 810 pixels. Integer arithmetic
	            	        // truncates the result.
	            	        para.height = nScreenWidth*bmpHeight/bmpWidth; 
	            	        imgPhoto.setLayoutParams(para);
	            	          		
	             		 }
	             		 else
	             			Toast.makeText(BrowFczsActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
	                 	 break;
                 }
                 super.handleMessage(msg);  
            }
        };
		
		// Blank means no attachment, and the photo view is hidden rather than shown empty.
		strPhoto = bundle.getString("Fj").trim();
		if(!strPhoto.equals("")){
            new Thread(){
                @Override
                public void run() {          
                    Message msg = new Message();                             
                    msg.what = 1;
                    // The remote path is server address, "/fczsfj/", plot number, then the file
                    // name; the local copy keeps the same file name.
                    String strFj_url = myApp.getServerIp()+"/fczsfj/"+myApp.getPlotBh()+"/"+strPhoto;
                    // Runs on the worker thread because returnBitMap may do blocking network I/O;
                    // a null result reaches the handler and produces the error toast.
                    msg.obj = returnBitMap(strFj_url,strPhoto);
                    mHandler.sendMessage(msg);
                }
            }.start(); 
			
		}
		else
			imgPhoto.setVisibility(View.GONE);
        
        imgPhoto.setOnClickListener(
        		new ImageView.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent();  
						Bundle bundle = new Bundle();
						bundle.putString("ImageURI", strImageURI);
						intent.putExtras(bundle);
						intent.setClass(BrowFczsActivity.this,BrowPhotoActivity.class);  
				        startActivity(intent);
					}
				});

	}
	
	/**
	 * Same cache-or-download contract as the other detail screens, but the folder is fixed at
	 * wuyequan/fczsfj. It is meant to be called from a background thread.
	 */
	public Uri returnBitMap(String url,String filename){
		Uri imggUri = null;
        String strDir  = Environment.getExternalStorageDirectory().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {      
        	// 判断目录是否存在
        	File  mars_file = new File(strDir+"/wuyequan/fczsfj");
        	if (!mars_file.exists())
            	mars_file.mkdirs();
        	 
        	File file = new File(strDir+"/wuyequan/fczsfj/"+filename);
        	// A name such as "../x" that resolves outside fczsfj makes the method return null, and
        	// the handler then shows its error toast.
        	if(!isInsideDir(mars_file, file))
        		return null;
        	if(file.exists())
        		imggUri = Uri.fromFile(file);
        	else{
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {     
                    URL myFileUrl = new URL(url);     
                    conn = (HttpURLConnection)myFileUrl.openConnection();     
                    conn.setConnectTimeout(5000);     
                    conn.setDoInput(true);     
                    conn.connect();     
                    is = conn.getInputStream();     
                    fos = new FileOutputStream(file);     
                    byte[] buffer = new byte[1024]; 
                    int len = 0; 
                    while((len = is.read(buffer))!=-1){     
                    	fos.write(buffer, 0, len);     
                    } 
                    is.close();
                    fos.close();
            		imggUri = Uri.fromFile(file);
                } catch (IOException e) {     
                    e.printStackTrace();     
                } finally {
                    try { if (is != null) is.close(); } catch (IOException e) { }
                    try { if (fos != null) fos.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                    // A failed download leaves no file, so the next time the screen opens it
                    // downloads again instead of showing a partial image.
                    if (imggUri == null) file.delete();
                }
        	}
        }
        else
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(BrowFczsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        return imggUri;
	}
	
	/**
	 * The added separator stops a sibling such as /sd/wuyequan/fczsfjX from passing as if it were
	 * inside /sd/wuyequan/fczsfj.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
