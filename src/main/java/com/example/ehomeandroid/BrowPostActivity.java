/*
 * Shows one forum post from the intent's extras and, when the post has an attachment, downloads
 * the attachment image on a worker thread and displays it. The worker calls returnBitMap, which
 * caches the file under wuyequan on external storage by way of a temporary file, and posts the
 * resulting Uri or null to mHandler on the UI thread. The handler stores the Uri in strImageURI,
 * which a tap on the image passes to BrowPhotoActivity, and sizes the view to the screen width.
 * The right button opens SetPostActivity with the post's Pid.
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

public class BrowPostActivity extends Activity {

	ImageView imgPhoto;
	TextView textTitle;
	
	Dialog waitDialog;
	
	float nScale;
	int nScreenWidth,nScreenHeight;
	
	String strTitle;
	String strMessage;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	String strRq;
	String strImageURI;
	String strPid;
	String strPtitle;
	
	MyApplication myApp;
    private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_post);
		
		myApp = (MyApplication)getApplication();
		
		Bundle bundle = this.getIntent().getExtras();
		strTitle = bundle.getString("Title");
		strRq =	bundle.getString("Rqzd");
		strMessage =	bundle.getString("Message");
		// Fj_name, Fj_url and Fj_dir are the attachment's file name, source URL and cache
		// subdirectory; returnBitMap and the handler each rebuild the local path from Fj_dir and
		// Fj_name.
		strFj_name =	bundle.getString("Fj_name");
		strFj_url =	bundle.getString("Fj_url");
		strFj_dir = bundle.getString("Fj_dir");			
		strPid = bundle.getString("Pid");
		strPtitle = bundle.getString("Ptitle");
		
		imgPhoto = (ImageView)findViewById(R.id.imagePhoto);

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("业主论坛");
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;  
        nScreenHeight= dm.heightPixels; 
		
		imgPhoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); //新建一个启动另一个活动的意图   
				Bundle bundle = new Bundle(); //绑定数据   
				bundle.putString("ImageURI",strImageURI);
				intent.putExtras(bundle);
			    intent.setClass(BrowPostActivity.this, BrowPhotoActivity.class);
			    startActivity(intent);	
			}			
		});
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BrowPostActivity.this.finish();
			}
		});
		
		ImageButton buttonNew = (ImageButton) findViewById(R.id.imageButtonRight);
		
		buttonNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); //新建一个启动另一个活动的意图   
				Bundle bundle = new Bundle(); //绑定数据   
				bundle.putString("Pid", strPid);
				intent.putExtras(bundle); //把上下文绑定到意图   
			    intent.setClass(BrowPostActivity.this, SetPostActivity.class);
			    startActivity(intent);				
			}			
		});
		
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);		
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(strRq);
		
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setText("    " + strMessage);
		
		// The no-argument Handler is created in onCreate, so it is bound to the main thread's
		// Looper. It must be assigned before the worker thread below starts, because the worker
		// sends its message to it.
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
		        {
					case 1:
						// A null obj means returnBitMap failed because of a rejected path, an I/O
						// error or an unmounted card, and only a toast is shown.
						if(msg.obj != null)
						{
							strImageURI = msg.obj.toString();
							imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));							
							
							String strDir = Environment.getExternalStorageDirectory().getPath();
							String strFile = strDir + "/wuyequan/" + strFj_dir + "/" + strFj_name;
							
							//获取原图片宽度高度
							BitmapFactory.Options opts = new BitmapFactory.Options();  
							// inJustDecodeBounds reads only the image size from the cached file,
							// without allocating pixels.
							opts.inJustDecodeBounds = true;  
							BitmapFactory.decodeFile(strFile, opts);  
							int bmpWidth = opts.outWidth;  
							int bmpHeight = opts.outHeight;
							
							//设置当前图片分辨率
							ViewGroup.LayoutParams para;
						    para = imgPhoto.getLayoutParams();  
						    // Keeps the aspect ratio at full screen width, in integer pixels: a
						    // 1080 px wide screen and an 800x600 image give 1080 * 600 / 800 =
						    // 810.
						    para.height = nScreenWidth * bmpHeight / bmpWidth;
						    imgPhoto.setLayoutParams(para);
						}
						else
							Toast.makeText(BrowPostActivity.this, "获取图片时出现错误!",	Toast.LENGTH_LONG).show();
						break;
					default:
						break;
		        }
		        super.handleMessage(msg);
			}
			
		};
		
		// Fj_name must be present; an empty name hides the image and starts no download.
		if(strFj_name.equals(""))
			imgPhoto.setVisibility(View.GONE);
		else
		{
			new Thread()
			{
				@Override
				public void run()
			    {
			        //执行网络请求
					Message msg = new Message();
					msg.what=1;
					// returnBitMap does network and file I/O, so it runs here on the worker thread
					// rather than on the UI thread.
					msg.obj = returnBitMap(strFj_url,strFj_name);
					mHandler.sendMessage(msg);
			    }
			}.start();
		}
		
	}	
		

    /** 
     * 获取 文件的 出去Uri 
     * @param url 
     * @param filename
     * 
     * @return 文件的 出去Uri
     */  
    public Uri returnBitMap(final String url, String filename) {  
          
        Uri strReturn = null;
        
        String strDir = Environment.getExternalStorageDirectory().getPath();
        
        //判断SD卡的状态  
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
            File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);  
            File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
            File baseDir = new File(strDir + "/wuyequan");
            if (!isWithin(baseDir, mars_file) || !isWithin(baseDir, file))
                return null;
            if (!mars_file.exists())   
                mars_file.mkdirs();
             
            if(file.exists())   
                return Uri.fromFile(file);
    
            try {
                //从网络上获取图片  
                URL myFileUrl = new URL(url);
    
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
                conn.setConnectTimeout(5000);  
                conn.setDoInput(true);  
                conn.connect();  
                
                //临时文件
                File filetmp = new File(strDir + "/wuyequan/" + strFj_dir + "/tmp" + filename);
                // The temporary name is a different path that the earlier checks did not cover, so
                // it is checked separately.
                if (!isWithin(baseDir, filetmp)) {
                    conn.disconnect();
                    return null;
                }
                
                InputStream is = conn.getInputStream();  
                try {
                    FileOutputStream fos = new FileOutputStream(filetmp);  
                    try {
                        byte[] buffer = new byte[1024];  
                        int len;  
                        while ((len = is.read(buffer)) != -1) {  
                            fos.write(buffer, 0, len);  
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();  
                }
                
                //重命名临时文件
                // The file is renamed only after both streams are closed, so every byte has been
                // flushed.
                filetmp.renameTo(file);
               
                strReturn = Uri.fromFile(file);  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }
        else{  
            // called from a worker thread, so the toast is posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BrowPostActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
                }
            });
        } 
        
        return strReturn;  
    } 

    /**
     * Canonical resolution removes .. segments and follows symbolic links. The separator suffix
     * keeps a sibling such as wuyequan2 from matching wuyequan, and a path that cannot be resolved
     * is treated as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
