/*
 * Shows one notice: title, date and text from the intent extras, plus an optional image and an
 * optional attachment link. When Fj_image equals "是", a worker thread calls returnBitMap, which
 * downloads the image into an external-storage subfolder named by Fj_dir, and posts message 1 with
 * the Uri or null. The handler displays that image and sets the view height so the image keeps its
 * aspect ratio at screen width. The download goes to a "tmp"-prefixed file and is renamed only
 * after the copy completes. The attachment row is hidden for an empty Fj_url; otherwise a tap
 * opens the URL through a VIEW intent.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowWxtsActivity extends Activity {
	private Handler mHandler;
	TextView textTitle;
	
	String strTitle;
	String strRq;
	
	String strMessage;
	String strFj_name;
	String strFj_url;	
	String strFj_dir;
	String strFj_image;
	
	Dialog waitDialog;
	
	int nScreenWidth;
	int nScreenHeight;		
	float nScale;
	
	String strImageURI;
	
	ImageView imgPhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_wxts);
				
		Bundle bundle = getIntent().getExtras();
		strTitle = bundle.getString("Title");
		strRq=bundle.getString("Rq");
		strMessage=bundle.getString("Message");

		strFj_name=bundle.getString("Fj_name");
		strFj_url = bundle.getString("Fj_url");
		strFj_dir = bundle.getString("Fj_dir");
		
		strFj_image=bundle.getString("Fj_image");		
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		nScale=dm.density;
		// Screen size is kept in density-independent units, e.g. 1080 px at density 3.0 gives 360.
		nScreenWidth=(int)(width/nScale);
		nScreenHeight=(int)(height/nScale);
				
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		imgPhoto=(ImageView)findViewById(R.id.imagePhoto);
		
		//关闭窗口
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); //结束当前的activity的生命周期
			}
		});
		
		//显示标题
		TextView textViewTitle=(TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);		
		
		//显示日期
		TextView textViewRq=(TextView)findViewById(R.id.textViewRq);
		textViewRq.setText("发布日期:"+strRq);		
			
		//显示内容
		TextView textViewMessage=(TextView)findViewById(R.id.textViewMessage);
		textViewMessage.setText("    "+strMessage);

		
		mHandler = new Handler(){
			@Override            
		   public void handleMessage(Message msg){
			switch(msg.what){                     					                
			     case 1:
			    	 // msg.obj is null whenever returnBitMap returned null, e.g. for a missing SD
			    	 // card, a rejected path or a failed download.
			    	 if(msg.obj != null){
			    		 
			    			//显示图片并按屏幕宽度调整高度
			    			strImageURI=msg.obj.toString();
			                imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
			                
			                try {
								// The full bitmap is decoded only to read its size; on an
								// exception the image keeps its layout's default height.
								Bitmap bmp=MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.parse(msg.obj.toString()) );
			                       
								int bmpWidth=bmp.getWidth();
								int bmpHeight=bmp.getHeight();
			                 
								ViewGroup.LayoutParams para;
				                para=imgPhoto.getLayoutParams();				  
				                // The integer division runs before scaling: width 360, an 800x600
				                // bitmap gives 360*600/800 = 270, times 3.0 = 810 px.
				                para.height=(int)(nScreenWidth*bmpHeight/bmpWidth * nScale );	
				                imgPhoto.setLayoutParams(para);	
				                
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}  
			                        			                
			        }else{
			        	Toast.makeText(BrowWxtsActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();     
			        }				   	
		     break;	
		    }
	        super.handleMessage(msg);
		   } 
		};	
		//加载图片
		if (strFj_image.equals("是")){		
			new Thread() {            
				 public void run() {                      
					 Message msg = new Message();                       				
					 msg.what=1;		
					 // returnBitMap does network and file work, so it runs here on the worker
					 // thread, and its result travels to the UI thread in msg.obj.
					 msg.obj= returnBitMap(strFj_url,strFj_name);							
					 mHandler.sendMessage(msg);                
					 }                
				 }.start();           
		}else{
			imgPhoto.setVisibility(View.GONE);
		}  
		
		LinearLayout layoutFj=(LinearLayout)findViewById(R.id.layoutFj);
		if (strFj_url.equals("")) 
		{
			layoutFj.setVisibility(View.GONE);
		}else{				
			//显示附件链接
			TextView textViewFj=(TextView)findViewById(R.id.textViewFj);
			textViewFj.setText(strFj_name+"<-点击下载");
			textViewFj.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();        
			        // With the VIEW action and the remote URL as data, the system picks an app,
			        // usually a browser, to download the attachment.
			        intent.setAction("android.intent.action.VIEW");     
			        Uri content_url = Uri.parse(strFj_url);   
			        intent.setData(content_url);   
			        startActivity(intent);
				}
			});
		}	
		
	}
		
	
	//下载图片并返回本地Uri
	public Uri returnBitMap(String url,String filename) { 
		Uri uriImage;
		String strDir= Environment.getExternalStorageDirectory().getPath();  
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {//判断是否存在SD卡                      
        
	        // strFj_dir comes from the extras unchanged, so the resulting paths are checked below
	        // before any use.
	        File mars_file=new File(strDir+"/wuyequan/"+strFj_dir);              //本地文件存放路径
	        File file=new File(strDir+"/wuyequan/"+strFj_dir+"/"+filename);              //本地文件存放路径
	        // Three checks must pass: the folder stays inside wuyequan, and both the target file
	        // and the temp file stay inside the folder. For example, Fj_dir "../x" escapes
	        // wuyequan and the method returns null.
	        if(!isInsideDir(new File(strDir+"/wuyequan"), mars_file) || !isInsideDir(mars_file, file)
	        		|| !isInsideDir(mars_file, new File(strDir+"/wuyequan/"+strFj_dir+"/"+"tmp"+filename))) {
	        	return null;
	        }
	        if(!mars_file.exists()) {mars_file.mkdirs();}
	        // Only the final name is checked here; the temp name is never treated as an existing
	        // copy.
	        if(file.exists())
	        {
	            uriImage=Uri.fromFile(file); 
	        }else{
	        	HttpURLConnection conn = null;
	        	InputStream is = null;
	        	FileOutputStream fos = null;
	        	try {		            	
		            URL myFileUrl =new URL(url);	            			            
		            conn =(HttpURLConnection)myFileUrl.openConnection();		            			           			          
		            conn.setConnectTimeout(5000);		            
		            conn.setDoInput(true);
		            conn.connect();
		            
		            // Writing under a temp name means the final file exists only once a download
		            // has finished completely.
		            File filetmp=new File(strDir+"/wuyequan/"+strFj_dir+"/"+"tmp"+filename);              //下载用的临时文件

		            is = conn.getInputStream();
		            fos=new FileOutputStream(filetmp); 
		            byte[] buffer=new byte[1024]; 
		            int len=0; 
		            while((len=is.read(buffer))!=-1) 
		            { 
		            	fos.write(buffer, 0, len); 		                    
		            } 
		            is.close(); 
		            fos.close(); 	
		            
		            // The rename happens only after both streams are closed on a successful copy,
		            // so the exists check above never sees a partial file.
		            filetmp.renameTo(file);
		            
		            uriImage=Uri.fromFile(file); 
	        	} catch (IOException e) {
		            e.printStackTrace(); 
		            // A null result makes the handler show its image-error toast.
		            uriImage=null;
	        	} finally {
		            try { if (is != null) is.close(); } catch (IOException e) { }
		            try { if (fos != null) fos.close(); } catch (IOException e) { }
		            if (conn != null) conn.disconnect();
	        	}
	        }
		}else{
			uriImage=null; 
			// This method runs on the download thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BrowWxtsActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
        
        return uriImage;
        
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The separator suffix keeps sibling folders
	 * that share a prefix from matching. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String d = dir.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(d) || p.startsWith(d + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
