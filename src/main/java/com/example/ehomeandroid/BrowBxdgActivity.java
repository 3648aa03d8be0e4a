/*
 * Shows one record handed in through the intent extras and lets the user either close it or
 * confirm removal, which it reports back to the caller as RESULT_OK. onCreate fills every view
 * directly from the extras bundle, and the blank-or-not test on "Mansl" both picks the text of one
 * yes/no field and hides the remark block. returnBitMap is a cache-or-download helper: it returns
 * a file Uri under the external storage folder wuyequan/strFj_dir, fetching the file over HTTP
 * only when no copy is on disk.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

public class BrowBxdgActivity extends Activity {

	int nScreenWidth,nScreenHeight;
	float nScale;
	
	Dialog waitDialog;
    private Handler mHandler;
	ImageView imgPhoto;
	
	String strFj_name,strFj_url,strFj_dir;
	
	TextView textTitle; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_bxdg);
		Bundle bundle = getIntent().getExtras(); 
		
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
		buttonDel.setOnClickListener(
				new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Removal needs an explicit confirmation; the negative button has a null
						// listener, so it only closes the dialog and the activity stays open.
						AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowBxdgActivity.this);
		                builderCheck.setTitle("提示");
		                builderCheck.setIcon(android.R.drawable.ic_dialog_info);
		                builderCheck.setMessage("确认删除吗?");
		                builderCheck.setPositiveButton("是",
			                new DialogInterface.OnClickListener() {
				                  public void onClick(DialogInterface dialog, int which) {
				                	  dialog.dismiss();
				                	  // The result is set before finish() so the activity that
				                	  // started this one for a result receives RESULT_OK. Leaving
				                	  // through the close button returns the default result
				                	  // instead.
				                	  setResult(RESULT_OK);
				                	  finish();
				                  }
		                });
		                builderCheck.setNegativeButton("否", null);
		                AlertDialog dialog = builderCheck.create();
		                dialog.show();				
					}
				});
				
		// Trimmed once and reused below, so a value holding only spaces counts as empty for both
		// the yes/no label and the visibility of layoutSlbz.
		String strMansl = bundle.getString("Mansl").trim();
		
		TextView textViewSl = (TextView) findViewById(R.id.textViewSl);
		if(strMansl.equals(""))
			textViewSl.setText("否");
		else
			textViewSl.setText("是");
		
		TextView textViewWx = (TextView) findViewById(R.id.textViewWx);
		// The same blank test as for "Mansl", applied to "Mancl" to choose the yes/no text of
		// textViewWx.
		if(bundle.getString("Mancl").trim().equals(""))
			textViewWx.setText("否");
		else
			textViewWx.setText("是");
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("提交日期:"+bundle.getString("Rqzd"));
		
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		textViewInfo.setText("    "+bundle.getString("Bxinfo"));
		
		String strSlbz = bundle.getString("Slbz");
		TextView textViewSlbz = (TextView) findViewById(R.id.textViewSlbz);
		textViewSlbz.setText("    "+strSlbz);
		
		LinearLayout layoutSlbz = (LinearLayout) findViewById(R.id.layoutSlbz);
		// GONE rather than INVISIBLE, so the remark block also gives up its space when "Mansl" is
		// blank.
		if(strMansl.equals(""))
			layoutSlbz.setVisibility(View.GONE);

	}
	
	/**
	 * Returns a file Uri for filename, either from an existing copy or after downloading url into
	 * it. It returns null when the path leaves the cache folder, when the download fails, or when
	 * external storage is not mounted, in which case it also shows a toast.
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
        	// Refuses a filename that resolves outside the cache folder, for example one
        	// containing "../", before anything is read or written.
        	if(!isInsideDir(mars_file, file))
        		return null;
        	// An existing file is trusted as complete and no request is made, which is why a
        	// failed download must not leave a file behind.
        	if(file.exists())
        		imggUri = Uri.fromFile(file);
        	else{
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {     
                    URL myFileUrl = new URL(url);     
                    conn = (HttpURLConnection)myFileUrl.openConnection();     
                    // Only the connect phase is limited, to 5000 ms; reads from the stream have no
                    // timeout set here.
                    conn.setConnectTimeout(5000);     
                    conn.setDoInput(true);     
                    conn.connect();     
                    is = conn.getInputStream();     
                    fos = new FileOutputStream(file);     
                    byte[] buffer = new byte[1024]; 
                    int len = 0; 
                    // read returns up to 1024 bytes per call and -1 at end of stream; only len
                    // bytes are written, so the last short chunk is not padded.
                    while((len = is.read(buffer))!=-1){     
                    	fos.write(buffer, 0, len);     
                    } 
                    is.close();
                    fos.close();
            		imggUri = Uri.fromFile(file);
                } catch (IOException e) {     
                    e.printStackTrace();     
                } finally {
                    try { if(is != null) is.close(); } catch (IOException e) { }
                    try { if(fos != null) fos.close(); } catch (IOException e) { }
                    if(conn != null) conn.disconnect();
                    // imggUri is still null only when the try block failed, so a partly written
                    // file is removed and the next call downloads again instead of reusing it.
                    if(imggUri == null) file.delete();
                }   
        	}
        }
        else
        	Toast.makeText(BrowBxdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        return imggUri;
	}
	
	/**
	 * Compares canonical paths with a trailing separator added to the folder. For folder
	 * /sd/wuyequan/a, a file /sd/wuyequan/a/p.jpg passes, while /sd/wuyequan/ab/p.jpg fails
	 * because it lacks the "a/" prefix. Any IOException counts as outside.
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
