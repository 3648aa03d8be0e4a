/*
 * Shows one item whose date, message and attachment details all arrive as Intent extras. When an
 * attachment name is given, the image is downloaded on a background thread into a subfolder of
 * external storage. Message 1 then displays it scaled to the screen width. Tapping the image opens
 * BrowPhotoActivity with the cached Uri.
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

public class BrowXxsqActivity extends Activity {
	private Handler mHandler;
	
	TextView textTitle;
	Dialog waitDialog;
	ImageView imgPhoto;
	
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	
	/**
	 * Set only when message 1 arrives with a non-null Uri; a tap before that passes null to
	 * BrowPhotoActivity.
	 */
	String strImageURI;
	String strRq;
	String strTitle;
	String strMessage;
	String strFj_url;
	String strFj_dir;
	String strFj_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_xxsq);
		
		// 获取传递参数
		Bundle bundle = this.getIntent().getExtras();
		this.strTitle = bundle.getString("Title");
		this.strRq = bundle.getString("Rqzd");
		this.strMessage = bundle.getString("Message");
		this.strFj_name = bundle.getString("Fj_name");
		this.strFj_url = bundle.getString("Fj_url");
		// Chooses the cache subfolder under "wuyequan". Because it comes from the caller,
		// returnBitMap checks that it resolves inside that folder.
		this.strFj_dir = bundle.getString("Fj_dir");
		
		imgPhoto = (ImageView)findViewById(R.id.imagePhoto);
		
   		textTitle = (TextView)findViewById(R.id.textTitle);
   		textTitle.setText("新鲜事");
    	
     	// 获取屏幕分辩率
 		DisplayMetrics dm = new DisplayMetrics(); 
 		this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
 		this.nScreenWidth = dm.widthPixels; 
 		this.nScreenHeight = dm.heightPixels; 

 		imgPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("ImageURI", strImageURI);
		    	intent.putExtras(bundle);
		    	intent.setClass(BrowXxsqActivity.this, BrowPhotoActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	finish();
			}
		});	 		
		 
		TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(this.strRq);
		TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		// The leading spaces indent the first line of the message text.
		textViewMessage.setText("    " + this.strMessage);

    	// 采取多线程消息机制
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						strImageURI = msg.obj.toString();
						imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
						
						// 按屏幕宽度等比例设置图片高度
						String strDir = Environment.getExternalStorageDirectory().getPath();
						String strFile = strDir + "/wuyequan/" + strFj_dir + "/" + strFj_name;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(strFile, opts);
						int bmpWidth = opts.outWidth;
						int bmpHeight = opts.outHeight;
						ViewGroup.LayoutParams para;
						para = imgPhoto.getLayoutParams();
						// Same aspect-ratio scaling as the width calculation: a 720 px screen and
						// a 400×300 image give 720*300/400 = 540.
						para.height = nScreenWidth * bmpHeight / bmpWidth;
						imgPhoto.setLayoutParams(para);
			    	} else {
			    		Toast.makeText(BrowXxsqActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
			    	}
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// strFj_name must not be null; an empty name means there is no attachment, and the image
		// view is hidden.
		if (!strFj_name.equals("")) {
			new Thread() {
				public void run() {
					Uri imageUri;
					Message msg = new Message();
					msg.what = 1;
			    	// Blocking download on the worker thread. The message is sent even when the
			    	// Uri is null.
			    	imageUri = returnBitMap(strFj_url, strFj_name);
					msg.obj = imageUri;
					mHandler.sendMessage(msg);
				}
			}.start();
		} else {
    		this.imgPhoto.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Works like the cache in the sibling activity, but the folder comes from strFj_dir. Returns
	 * null when storage is missing, a path check fails or the download throws.
	 */
	public Uri returnBitMap(String url, String filename) {
        Uri imageUri = null;
        String strDir = Environment.getExternalStorageDirectory().getPath();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);
            File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
            File filetmp = new File(strDir + "/wuyequan/" + strFj_dir + "/tmp" + filename);
            // Three checks: the subfolder must stay under "wuyequan", so a strFj_dir such as
            // "../x" is rejected, and both the final and temporary files must stay in the
            // subfolder. They run before mkdirs, so no folder is created outside.
            if (!isInsideDir(new File(strDir + "/wuyequan"), mars_file)
            		|| !isInsideDir(mars_file, file) || !isInsideDir(mars_file, filetmp)) {
            	return null;
            }
            if(!mars_file.exists()) {
            	mars_file.mkdirs();
            }
            // A file already cached under this name is reused without downloading.
            if (file.exists()) {
            	imageUri = Uri.fromFile(file);
            } else {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                	
                    URL myFileUrl = new URL(url);
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setDoInput(true);
                    conn.connect();

                    // 先下载到临时文件，完成后再改名
                    is = conn.getInputStream();
                    // Writing to a temporary name and renaming afterwards keeps a partial download
                    // from appearing under the final name that the exists() check looks for.
                    fos = new FileOutputStream(filetmp);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    is.close();
                    fos.close();
                    filetmp.renameTo(file);
                    
                    imageUri = Uri.fromFile(file);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try { if (is != null) is.close(); } catch (IOException e) { }
                    try { if (fos != null) fos.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                }
           }
        } else {
            // The Toast is posted to the UI thread because this method runs on a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BrowXxsqActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
                }
            });
        }
        return imageUri;
    }

	/**
	 * True when the canonical path equals dir or lies beneath it. The separator suffix stops a
	 * sibling folder sharing the prefix from matching, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String strBase = dir.getCanonicalPath();
			String strPath = file.getCanonicalPath();
			return strPath.equals(strBase) || strPath.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
