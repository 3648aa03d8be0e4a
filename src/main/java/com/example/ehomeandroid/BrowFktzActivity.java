/*
 * Shows one notice record, with its title, date and text, taken from the intent extras. A close
 * button always finishes the activity. A second button, shown only when "Manjz" is non-empty,
 * finishes with RESULT_OK for the calling activity. returnBitMap and isInsideDir form the
 * cache-or-download helper used by the other detail screens, writing under wuyequan/strFj_dir on
 * external storage.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowFktzActivity extends Activity {

	int nScreenWidth,nScreenHeight;
	float nScale;
	
	Dialog waitDialog;
    private Handler mHandler;
	ImageView imgPhoto;
	
	String strFj_name,strFj_url,strFj_dir;
	
	TextView textTitle;
	
	/**
	 * The extras are read once in onCreate into these fields before any view is filled.
	 */
	String strTitle,strRq,strInfo,strManjz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fktz);

		Bundle bundle = getIntent().getExtras(); 
		strTitle = bundle.getString("Title");
		strRq = bundle.getString("Rq");
		strInfo = bundle.getString("Info");		
		strManjz = bundle.getString("Manjz");
		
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
		
		ImageButton buttonDel = (ImageButton) findViewById(R.id.imageButtonRight);
		// Unlike the other screens, the value is not trimmed, so a "Manjz" of only spaces still
		// enables the button.
		if(!strManjz.equals(""))
			buttonDel.setOnClickListener(
					new ImageButton.OnClickListener(){
						@Override
						public void onClick(View v) {
				        	// No confirmation dialog here; one tap reports RESULT_OK and closes.
				        	setResult(RESULT_OK);
				        	finish();
						}
					});
		else
			buttonDel.setVisibility(View.INVISIBLE);
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
		TextView textViewRq = (TextView) findViewById(R.id.textViewRq);
		textViewRq.setText(strRq);
		
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		// The four spaces act as a first-line indent for the notice text.
		textViewInfo.setText("    "+strInfo);
		
	}
	
	/**
	 * Returns a file Uri for filename in the wuyequan/strFj_dir folder, downloading url first when
	 * no copy exists. It returns null on a path outside that folder, on an I/O failure, or when
	 * storage is not mounted.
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
        	// Canonical comparison through isInsideDir, so "..", "." and symbolic links in
        	// filename are resolved before the check.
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
                    // A 5000 ms limit on establishing the connection; a stalled transfer after
                    // that is not limited by this call.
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
                    // Only a failed attempt leaves imggUri null, and its partial file is deleted
                    // so the exists() shortcut never serves it.
                    if (imggUri == null) file.delete();
                }   
        	}
        }
        else
        	Toast.makeText(BrowFktzActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        return imggUri;
	}
	
	/**
	 * Returns false when either canonical path cannot be computed, so an unresolvable path is
	 * treated as outside the folder.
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
