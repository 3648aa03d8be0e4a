/*
 * Shows one record passed in through the launching intent's extras: a room number line from Title
 * plus the Zsrb, Rqzd, Dj, Zx, Sb, Phone and Bz fields, with the left button closing the screen.
 * The Bz section is hidden when that note is blank. returnBitMap downloads a URL into a cached
 * file under wuyequan on external storage and returns its Uri, and it uses isWithin to keep every
 * built path inside that folder.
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

public class BrowFzzsActivity extends Activity {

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
	
    private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fzzs);
		
		Bundle bundle = this.getIntent().getExtras();
		// Title and Message are kept in fields; the other extras are read straight into their
		// views.
		strTitle = bundle.getString("Title");
		strMessage =	bundle.getString("Message");
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BrowFzzsActivity.this.finish();
			}
		});

		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText("房号:" + strTitle);
		
		TextView textViewZsrb = (TextView) findViewById(R.id.textViewZsrb);
		textViewZsrb.setText(bundle.getString("Zsrb"));
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(bundle.getString("Rqzd"));
		
		TextView textViewDj = (TextView) findViewById(R.id.textViewDj);
		textViewDj.setText(bundle.getString("Dj"));

		TextView textViewZx = (TextView) findViewById(R.id.textViewZx);
		textViewZx.setText(bundle.getString("Zx"));

		TextView textViewSb = (TextView) findViewById(R.id.textViewSb);
		textViewSb.setText(bundle.getString("Sb"));
		
		TextView textViewPhone = (TextView) findViewById(R.id.textViewPhone);
		textViewPhone.setText(bundle.getString("Phone"));
		
		TextView textViewBz = (TextView) findViewById(R.id.textViewBz);
		textViewBz.setText("    " + bundle.getString("Bz"));
		
		LinearLayout layoutBz = (LinearLayout) findViewById(R.id.layoutBz);
		// Bz must be present because it is trimmed. A value of only spaces counts as empty and
		// hides the whole note layout, even though the text view above has already received it
		// with the four-space indent.
		if(bundle.getString("Bz").trim().equals(""))
			layoutBz.setVisibility(View.GONE);
		
	}	
		
    /** 
     * 获取 文件的 出去Uri 
     * @param url 
     * @param filename
     * 
     * @return 文件的 出去Uri
     */  
    public Uri returnBitMap(final String url, String filename) {  
          
        // Null is the failure result: it is returned for a path outside wuyequan, an IOException
        // during the download, or an unmounted card.
        Uri strReturn = null;
        
        String strDir = Environment.getExternalStorageDirectory().getPath();
        
        //判断SD卡的状态  
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
            File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);  
            File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
            File baseDir = new File(strDir + "/wuyequan");
            // Checking canonical paths before mkdirs means a filename like ../../x is refused
            // without creating or touching anything outside wuyequan.
            if (!isWithin(baseDir, mars_file) || !isWithin(baseDir, file))
                return null;
            if (!mars_file.exists())   
                mars_file.mkdirs();
             
            // An already present file is treated as a finished download, and no connection is
            // opened.
            if(file.exists())   
                return Uri.fromFile(file);
    
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                //从网络上获取图片  
                URL myFileUrl = new URL(url);
    
                conn = (HttpURLConnection) myFileUrl.openConnection();  
                conn.setConnectTimeout(5000);  
                conn.setDoInput(true);  
                conn.connect();  
                
                is = conn.getInputStream();  
                fos = new FileOutputStream(file);  
                byte[] buffer = new byte[1024];  
                int len;  
                // Copies in 1024-byte chunks until read reports the end of the stream with -1.
                while ((len = is.read(buffer)) != -1) {  
                    fos.write(buffer, 0, len);  
                }
                
                is.close();  
                fos.close();
    
                strReturn = Uri.fromFile(file);  
            } catch (IOException e) {  
                e.printStackTrace();  
            } finally {
                // Each close sits in its own try, so a failing close cannot skip the disconnect or
                // the cleanup that follows.
                try { if (is != null) is.close(); } catch (IOException e) { }
                try { if (fos != null) fos.close(); } catch (IOException e) { }
                if (conn != null)
                    conn.disconnect();
                // Removing the incomplete file keeps a failed download from being mistaken for a
                // cached one by the exists check on a later call.
                if (strReturn == null)
                    file.delete();
            }
        }
        else{  
            Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        } 
        
        return strReturn;  
    } 

    /**
     * True when target is base itself or lies below it after canonical resolution. For example,
     * /sdcard/wuyequan/a/../b passes as /sdcard/wuyequan/b, while /sdcard/wuyequanX fails the
     * separator test; resolution errors return false.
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
