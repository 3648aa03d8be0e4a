/*
 * Shows one submitted item from the launching Intent's extras: a title, two 是/否 flags, the Tsdx
 * text, the submission date, and the Tsinfo and Slbz text. Each flag reads 否 when its string is
 * blank and 是 otherwise. The left button closes the screen. The right button asks for confirmation
 * and then finishes with RESULT_OK, so the result tells the caller the deletion was confirmed.
 * returnBitMap caches a remote file under wuyequan/strFj_dir on external storage and reads
 * strFj_dir from the field, not from a parameter.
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
import android.view.View.OnClickListener;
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

public class BrowTsdgActivity extends Activity {

	ImageView imgPhoto;	

	TextView textTitle;
	
	String strFj_name,strFj_url,strFj_dir;
	
	float nScale;
	int nScreenWidth,nScreenHeight;
	
	private Handler mHandler;
	
	Dialog waitDialog ;
	
	/**
	 * Resolves both paths canonically, so '..' segments and symbolic links are followed before
	 * comparing. The target counts as inside when it equals base or starts with base plus a
	 * separator, so a sibling such as wuyequan2 is rejected. A path that cannot be resolved counts
	 * as outside.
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
		setContentView(R.layout.activity_brow_tsdg);		
		
		Bundle bundle = getIntent().getExtras();
		
		textTitle = (TextView)findViewById(R.id.textTitle);	
		textTitle.setText(bundle.getString("Mkmc"));

		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			BrowTsdgActivity.this.finish();
		}
		});
		
		ImageButton buttonDel = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonDel.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowTsdgActivity.this);
			builderCheck.setTitle("提示");
			builderCheck.setIcon(android.R.drawable.ic_dialog_info);
			builderCheck.setMessage("确认删除吗?");
			builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Nothing is deleted here. The screen only reports RESULT_OK to whoever
					// started it for a result, while the negative button passes null so the dialog
					// simply dismisses.
					setResult(RESULT_OK); 
					BrowTsdgActivity.this.finish();
				}
			});
			
			builderCheck.setNegativeButton("否", null);
			builderCheck.create().show();			
		}
		});
		
		
		// Trimmed so a value of only spaces counts as empty. The same trimmed value decides both
		// the Sl label and, further down, whether the Slbz block is shown.
		String strMansl = bundle.getString("Mansl").trim();
		
		TextView textViewSl = (TextView)findViewById(R.id.textViewSl);
		// Blank means 否 and anything else means 是: for example "  " shows 否 and "x" shows 是.
		if(strMansl.equals("")) 
		{
			textViewSl.setText("否");
		}
		else
		{
			textViewSl.setText("是");
		}
		
		TextView textViewCl = (TextView)findViewById(R.id.textViewCl);
		if(bundle.getString("Mancl").trim().equals("")) 
		{
			textViewCl.setText("否");
		}
		else
		{
			textViewCl.setText("是");
		}
		
		TextView textViewTsdx = (TextView)findViewById(R.id.textViewTsdx);
		textViewTsdx.setText(bundle.getString("Tsdx"));
		
		TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("提交日期:"+bundle.getString("Rqzd"));
		
		TextView textViewInfo = (TextView)findViewById(R.id.textViewInfo);
		// The four leading spaces indent the first line of the paragraph text.
		textViewInfo.setText("    "+bundle.getString("Tsinfo"));		
		
		TextView textViewSlbz = (TextView)findViewById(R.id.textViewSlbz);
		textViewSlbz.setText("    "+bundle.getString("Slbz"));	
		
		
		// GONE rather than INVISIBLE, so the block takes no space when Mansl is blank.
		LinearLayout layoutSlbz = (LinearLayout)findViewById(R.id.layoutSlbz);
		if(strMansl.equals("")) 
		{
			layoutSlbz.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Returns a file Uri for filename inside wuyequan/strFj_dir, downloading from url only when
	 * that file does not exist yet. It returns null when storage is not mounted, when either path
	 * resolves outside wuyequan, or when the download throws. The work is blocking network and
	 * file I/O.
	 */
	public Uri returnBitMap(String url,String filename) { 	
		Uri mURI=null;
    	String strDir = Environment.getExternalStorageDirectory().getPath();   
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
    		//检测文件是否存在
    		File baseDir = new File(strDir+"/wuyequan");
    		// Both the folder and the file are checked because filename could contain '..' even
    		// when strFj_dir is fine. For example, strFj_dir "a" with filename "../../x" resolves
    		// outside wuyequan, so the method returns null before any folder is created.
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
    		// An existing file is reused as it is, with no check of its size or age.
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
    				// This limits only the connect phase, to 5000 ms; no read timeout is set here.
    				conn.setConnectTimeout(5000); 
    				conn.setDoInput(true); 
    				conn.connect(); 
    				is = conn.getInputStream(); 
    				
    	            fos = new FileOutputStream(file);  
    	            byte[] buffer = new byte[1024];  
    	            int len = 0;   
    	            // Copies in 1024-byte chunks until read returns -1 at end of stream. len holds
    	            // how many bytes of the buffer are valid on each pass.
    	            while ((len = is.read(buffer)) != -1)   
    	            {    
    	            	fos.write(buffer, 0, len);  
    	            } 
    	            is.close();  
    	            fos.close();   
    			    mURI = Uri.fromFile(file); 
    		    } 
    		    catch (IOException e) 
    		    { 
    		        e.printStackTrace(); 
    		    }
    		    finally
    		    {
    		    	try { if (is != null) is.close(); } catch (IOException e) { }
    		    	try { if (fos != null) fos.close(); } catch (IOException e) { }
    		    	if (conn != null) conn.disconnect();
    		    	// mURI is set only after the full copy, so any IOException leaves it null and
    		    	// the partial file is removed. Without this, a later call would find the
    		    	// truncated file through the exists check and return it.
    		    	if (mURI == null) file.delete();
    		    }
    		}
    	}
    	else
		{
			Toast toast = Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG);
			toast.show();
		}  
    	
    	return mURI; 
    }		 
	
}
