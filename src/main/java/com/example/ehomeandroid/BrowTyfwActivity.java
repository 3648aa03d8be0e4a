/*
 * Shows a service entry from the launching Intent's extras (title, date, Dj, phone and Bz) and
 * lets the user call its number. In onCreate, Phone is split on commas into strPhoneList. The call
 * button dials directly when there is one entry. With more entries it shows a single-choice
 * dialog, keeps the selection in strPhone and fires an ACTION_CALL intent from the dial button.
 * returnBitMap caches a remote file under wuyequan/strFj_dir on external storage and reads
 * strFj_dir from the field.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

public class BrowTyfwActivity extends Activity {

	ImageView imgPhoto;	
	TextView textTitle;
	
	String strTitle,strMessage,strPhone;
	String strFj_name,strFj_url,strFj_dir;
	
	float nScale;
	int nScreenWidth,nScreenHeight;
	
	private Handler mHandler;
	
	Dialog waitDialog ;
	
	/**
	 * Canonical paths resolve '..' and symbolic links first. The target is inside only when it
	 * equals base or starts with base plus a separator, and an unresolvable path counts as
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
	
	/**
	 * Holds one entry per comma-separated number: "123,456" gives two entries and opens the
	 * chooser, while "123" gives one and dials at once.
	 */
	String[] strPhoneList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_tyfw);		
		
		Bundle bundle = getIntent().getExtras();
		
		strTitle = bundle.getString("Title");
		strMessage = bundle.getString("Message");
		strPhone = bundle.getString("Phone");
		// strPhone is overwritten by the chooser later, which is why the phone label below reads
		// Phone from the bundle again instead of using this field.
		strPhoneList = strPhone.split(",");
		
		
		textTitle = (TextView)findViewById(R.id.textTitle);	
		textTitle.setText(bundle.getString("Mkmc"));

		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			BrowTyfwActivity.this.finish();
		}
		});
		
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
		TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(bundle.getString("Rqzd"));		
		
		TextView textViewDj = (TextView)findViewById(R.id.textViewDj);
		textViewDj.setText(bundle.getString("Dj"));	
		
		TextView textViewPhone = (TextView)findViewById(R.id.textViewPhone);
		textViewPhone.setText(bundle.getString("Phone"));		
		
		TextView textViewBz = (TextView)findViewById(R.id.textViewBz);
		textViewBz.setText("    "+bundle.getString("Bz"));	
		
		
		Button buttonPhone = (Button)findViewById(R.id.buttonPhone);		
		buttonPhone.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				if(strPhoneList.length>=2)
				{
					//多个电话
					// the dialog preselects the first number, so dial it unless another is chosen
					strPhone = strPhoneList[0];
					AlertDialog.Builder builder = new AlertDialog.Builder(BrowTyfwActivity.this);
					builder.setTitle("请选择号码");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					// Entry 0 starts checked. Each tap stores the tapped entry, so the dial button
					// uses the latest choice, and a cancelled dialog leaves strPhone at whatever
					// was last picked.
					builder.setSingleChoiceItems(strPhoneList, 0,new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	strPhone = strPhoneList[which];
			            }
					});
					
					builder.setNeutralButton("拔  号",new DialogInterface.OnClickListener() 
					{
			            public void onClick(DialogInterface dialog, int which) 
			            {
		            		dialog.dismiss();
					    	Intent intent = new Intent();
					    	// ACTION_CALL places the call at once instead of opening the dialer,
					    	// and on Android it needs the CALL_PHONE permission.
					    	intent.setAction("android.intent.action.CALL");
					    	// Builds tel:<number> from the selected entry exactly as it appears in
					    	// the split list.
					    	intent.setData(Uri.parse("tel:"+strPhone));
					    	startActivity(intent); 
					            	
			            }
					});
					
					builder.setNegativeButton("取  消", null);
					builder.create().show();					
					
				}
				else
				{			
			    	// On the single-entry path strPhone still holds the whole Phone string, which
			    	// equals its only entry.
			    	Intent intent = new Intent();
			    	intent.setAction("android.intent.action.CALL");
			    	intent.setData(Uri.parse("tel:"+strPhone));
			    	startActivity(intent); 
				}
			}
		});
		
	}
	
	/**
	 * Returns a file Uri for filename inside wuyequan/strFj_dir, downloading from url only if the
	 * file is absent. It returns null when storage is unmounted, when a path resolves outside
	 * wuyequan, or when the download throws. The I/O is blocking.
	 */
	public Uri returnBitMap(String url,String filename) { 	
		Uri mURI=null;
    	String strDir = Environment.getExternalStorageDirectory().getPath();   
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
    		//检测文件是否存在
    		File baseDir = new File(strDir+"/wuyequan");
    		// The folder and the file are both checked, because filename alone can carry '..'. For
    		// example, filename "../../x" resolves outside wuyequan, so the method returns null
    		// before mkdirs runs.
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
    		// An existing file is returned without checking its contents.
    		if (file.exists()) 
    		{ 
    			mURI = Uri.fromFile(file);
    		} 
    		else
    		{
    			try { 
    				URL myFileUrl = new URL(url); 
    				HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection(); 
    				// Only connecting is bounded, at 5000 ms; reads have no timeout here.
    				conn.setConnectTimeout(5000); 
    				conn.setDoInput(true); 
    				conn.connect(); 
    				InputStream is = conn.getInputStream(); 
    				
    	            FileOutputStream fos = new FileOutputStream(file);  
    	            byte[] buffer = new byte[1024];  
    	            int len = 0;   
    	            // Copies in 1024-byte chunks, writing only len bytes each pass, until read
    	            // returns -1.
    	            while ((len = is.read(buffer)) != -1)   
    	            {    
    	            	fos.write(buffer, 0, len);  
    	            } 
    	            is.close();  
    	            fos.close();   
    			    // mURI is assigned only after both streams close normally, so any IOException
    			    // leaves the result null.
    			    mURI = Uri.fromFile(file); 
    		    } 
    		    catch (IOException e) 
    		    { 
    		        e.printStackTrace(); 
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
