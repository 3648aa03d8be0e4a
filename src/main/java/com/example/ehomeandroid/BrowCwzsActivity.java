/*
 * Displays the details of one parking-space record taken from the intent extras, with a close
 * button as the only action. onCreate reads every value once and writes it into its view, then
 * hides the remark block when the "Bz" extra is blank. returnBitMap downloads a file into external
 * storage under wuyequan/strFj_dir, or reuses a copy already there. isInsideDir confirms the
 * target stays inside that folder.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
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

public class BrowCwzsActivity extends Activity {

	int nScreenWidth,nScreenHeight;
	float nScale;
	
	Dialog waitDialog;
    private Handler mHandler;
	ImageView imgPhoto;
	
	String strFj_name,strFj_url,strFj_dir;
	
	TextView textTitle;
	
	String strTitle,strMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_cwzs);
		
		Bundle bundle = getIntent().getExtras(); 
		// Title and Message are kept in fields; only strTitle is shown, with a label prefix, in
		// textViewTitle.
		strTitle = bundle.getString("Title");
		strMessage = bundle.getString("Message");
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(
				new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText("车位号:"+strTitle);
		
		TextView textViewZsrb = (TextView) findViewById(R.id.textViewZsrb);
		textViewZsrb.setText(bundle.getString("Zsrb"));
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(bundle.getString("Rqzd"));
		
		TextView textViewDj = (TextView) findViewById(R.id.textViewDj);
		textViewDj.setText(bundle.getString("Dj"));
		
		TextView textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewAddress.setText(bundle.getString("Address"));
		
		TextView textViewPhone = (TextView) findViewById(R.id.textViewPhone);
		textViewPhone.setText(bundle.getString("Phone"));		
		
		TextView textViewBz = (TextView) findViewById(R.id.textViewBz);
		// The four leading spaces act as a first-line indent for the remark text.
		textViewBz.setText("    "+bundle.getString("Bz"));
		
		LinearLayout layoutBz = (LinearLayout) findViewById(R.id.layoutBz);
		// The remark is shown indented, but the visibility test trims it first, so a remark of
		// only spaces hides the whole layoutBz block.
		if(bundle.getString("Bz").trim().equals(""))
			layoutBz.setVisibility(View.GONE);
		
	}
	
	/**
	 * Result is a file Uri or null: null if the name escapes the folder, the download throws, or
	 * storage is not mounted. A copy already on disk is returned without any network access.
	 */
	public Uri returnBitMap(String url,String filename){
		Uri imggUri = null;
        String strDir  = Environment.getExternalStorageDirectory().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {      
        	// 判断目录是否存在
        	File  mars_file = new File(strDir+"/wuyequan/"+strFj_dir);
        	if (!mars_file.exists())
            	mars_file.mkdirs();
        	 
        	File file = new File(strDir+"/wuyequan/"+strFj_dir+"/"+filename);
        	// Checked after the folder is created, because the canonical path of a folder that
        	// does not exist yet could resolve differently.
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
                    // FileOutputStream creates or truncates the target, so writing starts at an
                    // empty file.
                    fos = new FileOutputStream(file);     
                    byte[] buffer = new byte[1024]; 
                    int len = 0; 
                    while((len = is.read(buffer))!=-1){     
                    	fos.write(buffer, 0, len);     
                    } 
                    // The streams are closed here on success and again in finally; the second
                    // close is ignored, and the finally block also covers the exception path.
                    is.close();
                    fos.close();
            		imggUri = Uri.fromFile(file);
                } catch (IOException e) {     
                    e.printStackTrace();     
                } finally {
                    try { if (is != null) is.close(); } catch (IOException e) { }
                    try { if (fos != null) fos.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                    // Deleting on failure keeps the file.exists() shortcut above from returning a
                    // truncated download on the next call.
                    if (imggUri == null) file.delete();
                }   
        	}
        }
        else
        	Toast.makeText(BrowCwzsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        return imggUri;
	}
	
	/**
	 * For example, folder /sd/wuyequan/x and name "../y.png" canonicalise to /sd/wuyequan/y.png,
	 * which does not start with "/sd/wuyequan/x/", so false is returned.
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
