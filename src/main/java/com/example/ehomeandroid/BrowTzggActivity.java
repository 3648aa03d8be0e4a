/*
 * Shows a notice from the launching Intent's extras with its title, date, issuer and message, plus
 * an optional picture and attachment link. When Fj_image is 是, a background thread calls
 * returnBitMap and posts the Uri to mHandler as message 1. On the main thread the handler shows
 * that Uri, stores it in strImageURI and sizes the ImageView to the picture's aspect ratio.
 * Tapping the picture opens BrowPhotoActivity with strImageURI. Tapping the attachment text sends
 * Fj_url to whatever app handles ACTION_VIEW. The strFj_* fields are set before the thread starts,
 * and returnBitMap depends on strFj_dir.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowTzggActivity extends Activity {

	MyApplication myApp;
	
	ImageView imgPhoto;	
	TextView textTitle;
	
	String strTitle,strMessage,strRq,strImageURI;
	String strFj_name,strFj_url,strFj_dir,strFj_image;
	
	float nScale;
	int nScreenWidth,nScreenHeight;
	
	private Handler mHandler;
	
	Dialog waitDialog ;
	
	/**
	 * Compares canonical paths, so '..' and symbolic links are resolved. The target is inside when
	 * it equals base or starts with base plus a separator, and a failure to resolve counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_tzgg);		
		
		myApp = (MyApplication)getApplication();
		
		Bundle bundle = getIntent().getExtras();
		
		strTitle = bundle.getString("Title");
		strRq = bundle.getString("Rqzd");
		strMessage = bundle.getString("Message");	
		
		strFj_name = bundle.getString("Fj_name");
		strFj_url = bundle.getString("Fj_url");
		strFj_dir = bundle.getString("Fj_dir");
		strFj_image = bundle.getString("Fj_image");
		
		imgPhoto = (ImageView)findViewById(R.id.imagePhoto);		

		textTitle = (TextView)findViewById(R.id.textTitle);	
		textTitle.setText(bundle.getString("Mkmc"));
		
		// The screen width in pixels becomes the picture's display width in the handler's height
		// calculation.
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		
		// Passes the current strImageURI, which the handler sets only after a fetch returns a
		// non-null Uri.
		imgPhoto.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ImageURI", strImageURI);
				intent.putExtras(bundle);					
				intent.setClass(BrowTzggActivity.this, BrowPhotoActivity.class);
				BrowTzggActivity.this.startActivity(intent);	
			}
		});
		
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			BrowTzggActivity.this.finish();
		}
		});
		
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
		TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("发布日期:"+strRq);	
		
		TextView textViewFbdw = (TextView)findViewById(R.id.textViewFbdw);
		textViewFbdw.setText("发布单位:"+bundle.getString("Fbdw"));	
		
		TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		textViewMessage.setText("    "+strMessage);	
		
		
		//拉取图片
		mHandler = new Handler(){  
            // Runs on the main thread because the Handler was created in onCreate, so it may
            // update views. Message 1 carries the Uri from returnBitMap, or null when the fetch
            // failed.
            @Override  
            public void handleMessage(Message msg)   
            {  
                switch(msg.what)   
                {                	
                	//拉取图片结果
            	case 1:
            		if(msg.obj!=null)
            		{
            			strImageURI = msg.obj.toString();
            			imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
            			
            			// Rebuilds the path from strFj_dir and strFj_name rather than parsing
            			// msg.obj. This matches the shown file because returnBitMap was called
            			// with strFj_name. inJustDecodeBounds reads only the dimensions, without
            			// allocating pixels.
            			String strDir = Environment.getExternalStorageDirectory().getPath();
               	    	String strFile = strDir+"/wuyequan/"+strFj_dir+"/"+strFj_name;
               	    	BitmapFactory.Options opts = new BitmapFactory.Options(); 
 		            	opts.inJustDecodeBounds = true;  
 		            	BitmapFactory.decodeFile(strFile,opts);  
 		            	int bmpWidth = opts.outWidth; 
 		            	int bmpHeight = opts.outHeight; 
 		            	
 		            	ViewGroup.LayoutParams para = imgPhoto.getLayoutParams(); 
 		            	// Keeps the aspect ratio at full screen width. For example, a 1080 px
 		            	// screen and an 800x600 picture give 1080*600/800 = 810 px. Multiplying
 		            	// first keeps the integer division from losing the ratio.
 		            	para.height = nScreenWidth*bmpHeight/bmpWidth;
 		            	imgPhoto.setLayoutParams(para); 
            		}
            		else
            		{
            			Toast toast = Toast.makeText(BrowTzggActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG);
    					toast.show();
            		}
            		break; 
                }  
                super.handleMessage(msg);  
            }  
        }; 	
        
        // Compared with the literal 是. Any other value, including empty, hides the picture and
        // skips the download thread.
        if(strFj_image.equals("是"))
        {
        	// Runs returnBitMap off the main thread because it does blocking network I/O. The
        	// result reaches the views only through mHandler.
        	new Thread()
        	{
				@Override
				public void run()
				{
            		Message msg = new Message();  
                	msg.what = 1;  
                	msg.obj = returnBitMap(strFj_url,strFj_name);
	      	    		//得到本地化图片的绝对路径
                	mHandler.sendMessage(msg);  
				}
        	}.start();	
        }
        else
        {
        	imgPhoto.setVisibility(View.GONE);
        }
        
        
		LinearLayout layoutFj = (LinearLayout)findViewById(R.id.layoutFj);		
		// An empty Fj_url hides the attachment row. Otherwise the text opens the URL through
		// ACTION_VIEW, and that download goes to the handling app, not to returnBitMap.
		if(strFj_url.equals(""))
		{
			layoutFj.setVisibility(View.GONE);
		}
		else
		{
			TextView textViewFj = (TextView)findViewById(R.id.textViewFj);
			textViewFj.setText(strFj_name+"<-点击下载");
			
			textViewFj.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();	
					intent.setAction("android.intent.action.VIEW");   
					Uri uri = Uri.parse(strFj_url); 
					intent.setData(uri); 
					startActivity(intent); 
				}
			});
		}
		
	}
	
	/**
	 * Returns a file Uri for filename inside wuyequan/strFj_dir, downloading only if the file is
	 * absent. It returns null when storage is unmounted, when a path resolves outside wuyequan, or
	 * when an IOException occurs.
	 */
	public Uri returnBitMap(String url,String filename) { 	
		Uri mURI=null;
    	String strDir = Environment.getExternalStorageDirectory().getPath();   
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
    		//检测文件是否存在
    		File baseDir = new File(strDir+"/wuyequan");
    		// Checks the folder and the file separately, since filename alone can carry '..'. Such
    		// a name returns null before mkdirs runs.
    		if (!isInsideFolder(baseDir, new File(strDir+"/wuyequan/"+strFj_dir))
    				|| !isInsideFolder(baseDir, new File(strDir+"/wuyequan/"+strFj_dir+"/"+filename)))
    		{
    			return mURI;
    		}
    		File mars_file = new File(strDir+"/wuyequan/"+strFj_dir);      
    		if (!mars_file.exists())      
    		{      
    			mars_file.mkdirs();    //建立多级目录     
    		}   
    		
    		File file=new File(strDir+"/wuyequan/"+strFj_dir+"/"+filename);     
    		if (file.exists()) 
    		{ 
    			mURI = Uri.fromFile(file);
    		} 
    		else
    		{
    			HttpURLConnection conn = null;
    			InputStream is = null;
    			FileOutputStream fos = null;
    			try { 
    				URL myFileUrl = new URL(url); 
    				conn = (HttpURLConnection)myFileUrl.openConnection(); 
    				conn.setConnectTimeout(5000); 
    				conn.setDoInput(true); 
    				conn.connect(); 
    				
    				// Writes to a tmp-prefixed name in the same folder and renames it only after
    				// the copy finishes. An interrupted download is therefore never left under the
    				// real name that the exists check above would reuse. This path is checked too,
    				// because filename is part of it.
    				File filetmp = new File(strDir+"/wuyequan/"+strFj_dir+"/tmp"+filename);
    				if (!isInsideFolder(baseDir, filetmp))
    				{
    					throw new IOException("Invalid file name: " + filename);
    				}
    				
    				is = conn.getInputStream(); 
    				
    	            fos = new FileOutputStream(filetmp);  
    	            byte[] buffer = new byte[1024];  
    	            int len = 0;   
    	            while ((len = is.read(buffer)) != -1)   
    	            {    
    	            	fos.write(buffer, 0, len);  
    	            } 
    	            is.close();  
    	            fos.close();   
    	            
    	            filetmp.renameTo(file);
    	            
    			    // Reached only when no step above threw. Otherwise mURI stays null and the
    			    // method returns null.
    			    mURI = Uri.fromFile(file); 
    		    } 
    		    catch (IOException e) 
    		    { 
    		        e.printStackTrace(); 
    		    }
    		    finally
    		    {
    		    	// Closing again after the normal close has no effect, and here it covers the
    		    	// exception paths. The connection is released whenever one was opened.
    		    	try { if (is != null) is.close(); } catch (IOException e) { }
    		    	try { if (fos != null) fos.close(); } catch (IOException e) { }
    		    	if (conn != null) conn.disconnect();
    		    }
    		}
    	}
    	else
		{
			// Posted to the UI thread because this method runs on the download thread, where a
			// Toast cannot be shown directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(BrowTzggActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}  
    	
    	return mURI; 
    }	 	

}
