/*
 * Shows the details of one submitted request, passed in through the launching intent's extras, and
 * lets the user close it or confirm a delete, which finishes with RESULT_OK for the caller to act
 * on. onCreate only fills views. returnBitMap is a separate helper that downloads a URL into a
 * cached file under the external storage folder wuyequan and reuses a file that already exists;
 * isWithin keeps every path it builds inside that folder.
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

public class BrowFwsqActivity extends Activity {

	ImageView imgPhoto;
	TextView textTitle;
	
	Dialog waitDialog;
	
	float nScale;
	int nScreenWidth,nScreenHeight;
	
	
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	
    private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fwsq);
		
		Bundle bundle = this.getIntent().getExtras();
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		// Closing this way leaves the result at the Activity default, RESULT_CANCELED, so the
		// caller can tell it apart from a confirmed delete.
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BrowFwsqActivity.this.finish();
			}
		});
		
		ImageButton buttonDel = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonDel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Only the positive button confirms the delete; the negative button has a null
				// listener, so it just dismisses the dialog and the activity stays open.
				final AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowFwsqActivity.this);
				builderCheck.setTitle("提示");
				builderCheck.setIcon(android.R.drawable.ic_dialog_info);
				builderCheck.setMessage("确认删除吗?");
				
				builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
						BrowFwsqActivity.this.setResult(RESULT_OK);
						BrowFwsqActivity.this.finish();
					}
				});
				
				builderCheck.setNegativeButton("否", null);
				builderCheck.create().show();					
			}
		});
		
		// The Mansl extra is trimmed, so it must be present; a value that is empty after trimming,
		// such as a few spaces, shows 否 here and also hides the Slbz section below.
		String strMansl = bundle.getString("Mansl").trim();
		TextView textViewSl = (TextView) findViewById(R.id.textViewSl);
		if(strMansl.equals(""))
			textViewSl.setText("否");
		else
			textViewSl.setText("是");
	
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("提交日期:" + bundle.getString("Rqzd"));
		
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		textViewInfo.setText("    " + bundle.getString("Sqinfo"));

		TextView textViewSlbz = (TextView) findViewById(R.id.textViewSlbz);
		textViewSlbz.setText("    " + bundle.getString("Slbz"));

		LinearLayout layoutSlbz = (LinearLayout) findViewById(R.id.layoutSlbz);
		if(strMansl.equals(""))
			layoutSlbz.setVisibility(View.GONE);
	}	
		
    /** 
     * 获取 文件的 出去Uri 
     * @param url 
     * @param filename
     * 
     * @return 文件的 出去Uri
     */  
    public Uri returnBitMap(final String url, String filename) {  
          
        // Stays null unless a download completes, so null is returned for a rejected path, an I/O
        // failure or an unmounted card.
        Uri strReturn = null;
        
        String strDir = Environment.getExternalStorageDirectory().getPath();
        
        //判断SD卡的状态  
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
            File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);  
            File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
            File baseDir = new File(strDir + "/wuyequan");
            // Both paths are checked before any directory is made, so a filename such as ../x that
            // resolves outside wuyequan is rejected with null and creates nothing.
            if (!isWithin(baseDir, mars_file) || !isWithin(baseDir, file))
                return null;
            if (!mars_file.exists())   
                mars_file.mkdirs();
             
            // An existing file counts as already downloaded and is returned without any network
            // access.
            if(file.exists())   
                return Uri.fromFile(file);
    
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                //从网络上获取图片  
                URL myFileUrl = new URL(url);
    
                conn = (HttpURLConnection) myFileUrl.openConnection();  
                // Only the connect step is bounded, at 5000 ms; reads use the connection's default
                // with no timeout.
                conn.setConnectTimeout(5000);  
                conn.setDoInput(true);  
                conn.connect();  
                
                is = conn.getInputStream();  
                fos = new FileOutputStream(file);  
                byte[] buffer = new byte[1024];  
                int len;  
                while ((len = is.read(buffer)) != -1) {  
                    fos.write(buffer, 0, len);  
                }
                
                is.close();  
                fos.close();
    
                strReturn = Uri.fromFile(file);  
            } catch (IOException e) {  
                e.printStackTrace();  
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException e) { }
                }
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) { }
                }
                if (conn != null)
                    conn.disconnect();
                // A failed download deletes its partial file; otherwise the exists check above
                // would return the truncated file as cached on the next call.
                if (strReturn == null)
                    file.delete();
            }  
        }
        else{  
            // Toast.makeText needs a thread with a Looper, so this branch expects the method to
            // run on the UI thread.
            Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        } 
        
        return strReturn;  
    } 

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. Appending the
     * separator stops a sibling such as /sdcard/wuyequan2 from passing as inside /sdcard/wuyequan,
     * and an IOException while resolving counts as outside.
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
