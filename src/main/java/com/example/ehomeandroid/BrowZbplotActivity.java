/*
 * Shows one record's details, taken from the launching intent's extras, along with an optional
 * photo fetched from the server. onCreate fills the text views. When a photo name is given,
 * onCreate starts a worker thread that calls returnBitMap, which reuses a copy already in the
 * external-storage cache directory or downloads one there. The resulting file Uri, or null,
 * returns to the UI thread as a what=1 message to mHandler. The handler then shows the image and
 * resizes the view to the image's aspect ratio.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowZbplotActivity extends Activity {
	TextView textTitle;
	ImageView imgPhoto;
	float nScale;
	/**
	 * Screen width in pixels; the handler uses it to derive the photo's displayed height.
	 */
	int nScreenWidth, nScreenHeight;
	Dialog waitDialog = null; 	
	private Handler mHandler;//处理线程消息的Handler
	String strTitle, strPhoto;
	MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_zbplot);

        myApp = (MyApplication)getApplication();

		Bundle bundle = this.getIntent().getExtras();
    	strTitle = bundle.getString("Title");
	      
        textTitle = (TextView)findViewById(R.id.textTitle);
        textTitle.setText(bundle.getString("Mkmc"));

        imgPhoto = (ImageView)findViewById(R.id.imagePhoto); 
    	DisplayMetrics dm = new DisplayMetrics();    
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        nScale = dm.density;

        ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);	
        buttonClose.setOnClickListener(new View.OnClickListener(){
		 	@Override
		 	public void onClick(View v) {
		 		finish();
			}        	
        });

        TextView textViewTitle =(TextView)findViewById(R.id.textViewTitle);
        textViewTitle.setText(strTitle);
        
        TextView textViewDj =(TextView)findViewById(R.id.textViewDj);
        textViewDj.setText(bundle.getString("Dj"));

        TextView textViewAddress =(TextView)findViewById(R.id.textViewAddress);
        textViewAddress.setText(bundle.getString("Address"));
        
        TextView textViewBz =(TextView)findViewById(R.id.textViewBz);
        textViewBz.setText("    " + bundle.getString("Bz"));

        // Created on the UI thread in onCreate, so handleMessage runs there and may touch views,
        // while the worker thread only sends it messages.
        mHandler = new Handler() 
        {
        	@Override 
      		public void handleMessage(Message msg) { 
        		switch(msg.what) 
        		{ 
        			case 1: 
        				// obj is null when storage is not mounted, the name resolves outside the
        				// cache directory, or the download failed.
        				if (msg.obj != null)
        				{
        					imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));

        					try {
								Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(msg.obj.toString()));
								if (bmp == null)
									throw new IOException("Image could not be decoded");

								int bmpWidth = bmp.getWidth();
								int bmpHeight = bmp.getHeight();
								ViewGroup.LayoutParams para = imgPhoto.getLayoutParams();
								// Keeps the aspect ratio at full screen width, e.g. a 1080 px
								// screen and an 800x600 bitmap give 1080*600/800 = 810 px.
								para.height = nScreenWidth * bmpHeight / bmpWidth;
	        					// Only the dimensions were needed, so the bitmap's memory is
	        					// released before the layout is applied.
	        					bmp.recycle();
								
								imgPhoto.setLayoutParams(para);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
	
        				}
        				else
        					Toast.makeText(BrowZbplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        				break; 
        		}
        		super.handleMessage(msg); 
        	} 
        }; 
                
        // An empty name hides the image view, and no download thread is started.
        strPhoto = bundle.getString("Photo").trim();
        if (!strPhoto.equals(""))
        {
              new Thread() { 
            	  
            	  public void run() { 
                    Message msg = new Message(); 
                    msg.what = 1; 
                     
                    // Remote path is the server address, /zbplotfj/, the application's plot number
                    // and the photo name; the local cache file is named by the photo name alone.
                    String strFj_url = myApp.getServerIp() + "/zbplotfj/" + myApp.getPlotBh() + "/" + strPhoto;
                    msg.obj = returnBitMap(strFj_url, strPhoto);
                    mHandler.sendMessage(msg);
             }}.start(); 
        }
        else
        	imgPhoto.setVisibility(View.GONE);

	}

	
    /**
     * Called on the worker thread; returns a file Uri for the cached or freshly downloaded photo,
     * or null on failure. An existing file is reused without contacting the server.
     */
    public Uri returnBitMap(final String url, String filename) 
    {
        String strDir = Environment.getExternalStorageDirectory().getPath();
        Uri uri = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
        	File mars_file = new File(strDir + "/wuyequan/zbplotfj"); 
        	if(!mars_file.exists()) 
        		mars_file.mkdirs();
        	File file = new File(strDir + "/wuyequan/zbplotfj/" + filename);
        	// A name such as ../x resolves outside the cache directory, so nothing is read or
        	// written and null is returned.
        	if (!isInsideDir(mars_file, file))
        		return null;
        	if (file.exists())        		
        		uri = Uri.fromFile(file);
        	else
        	{
		        URL myFileUrl = null;
		        HttpURLConnection conn = null;
		        InputStream is = null;
		        FileOutputStream fos = null;
				try {
					myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
					.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					//创建新文件					
					fos = new FileOutputStream(file);
					
			        byte[] buffer = new byte[1024];	
			        int len = 0;
			        while((len=is.read(buffer))!=-1){
			            fos.write(buffer,0,len);
			        }
			        is.close();
			        fos.close();
					
					// Set only after the whole body is written, so it also serves as the success
					// flag checked in finally.
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null)
						conn.disconnect();
					// Removes a partly written file after a failure; otherwise the exists check
					// above would later return it as a cached copy.
					if (uri == null)
						file.delete();
				}
        	}
        }
        else
        {
        	// called from a worker thread, so the toast is posted to the UI thread
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(BrowZbplotActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }
        return uri;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first; the trailing
     * separator stops a sibling such as zbplotfj2 from matching, and the directory itself yields
     * false. Returns false if either path cannot be resolved.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
