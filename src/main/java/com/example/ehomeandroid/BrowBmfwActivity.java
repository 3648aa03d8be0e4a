/*
 * Shows the detail of one entry opened from BmfwActivity's list. The Mkmc extra becomes the title
 * bar; Title, Rqzd, Rq, Address and Message fill their text views; and a close button finishes the
 * Activity. It also holds returnBitMap, which returns a local file Uri for a url and downloads the
 * file into wuyequan/strFj_dir on external storage only when it is not already there.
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

/********************************************************************************
 * 物业服务通知信息或活动内容
 ********************************************************************************/
public class BrowBmfwActivity extends Activity {

	Dialog waitDialog;
	String strFj_name;
	String strFj_dir;	//附件目录
	String strFj_url;
	String strTitle;	//标题
	String strMessage;
    int nScreenWidth;
    int nScreenHeight;
    float nScale;
    ImageView imgPhoto;
    private Handler mHandler;
    
	TextView textTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_bmfw);
		
	   // The starting Intent must carry extras; BmfwActivity's row click puts every key read here.
	   Bundle bunde = this.getIntent().getExtras();
	   strTitle = bunde.getString("Title");
	   strMessage = bunde.getString("Message");
	  
	   //点击退出
 		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
 		buttonClose.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v) {
 				finish();
 			}		  
 		});
 		
 		textTitle = (TextView) findViewById(R.id.textTitle);
 		textTitle.setText(bunde.getString("Mkmc"));
	  
 		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
 		textViewTitle.setText(strTitle);
 		
 		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
 		textViewRqzd.setText(bunde.getString("Rqzd"));
 		
 		TextView textViewRq = (TextView) findViewById(R.id.textViewRq);
 		textViewRq.setText(bunde.getString("Rq"));
 		
 		TextView textViewAddress = (TextView) findViewById(R.id.textViewAddress);
 		textViewAddress.setText(bunde.getString("Address"));
 		
 		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
 		// Four leading spaces indent the first line of the message text.
 		textViewMessage.setText("    " + strMessage);
 		
  }
	
	//返回网络图片的绝对路径  SD目录/wuyequan/附件目录
	public Uri returnBitMap(String url, String filename){
			// Returns null when storage is not mounted or the download fails. An existing file is
			// returned without any network access.
			Uri uri = null;
			String strDir = Environment.getExternalStorageDirectory().getPath(); //SD全路径   
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	               //目录不存在则创建
		           File mars_file=new File(strDir + "/wuyequan/" + strFj_dir);
		           if(!mars_file.exists()){
		        	   mars_file.mkdirs();
		           }
		           File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
	               if(file.exists()){    //如果文件已经存在获得文件信息
	            	   uri = Uri.fromFile(file);   
	               }else{  //进行文件下载
		        	     HttpURLConnection conn = null;
		        	     InputStream is = null;
		        	     FileOutputStream fos = null;
		        	     try {    
		        	         URL myFileUrl = new URL(url);    
		        	         conn = (HttpURLConnection) myFileUrl.openConnection();  
		        	         conn.setConnectTimeout(5000);
		        	         conn.setDoInput(true);
		        	         conn.connect();
		        	         is = conn.getInputStream();
		        	         // Bytes are written straight to the final file name, which is why the
		        	         // finally block below deletes the file when the download fails.
		        	         fos = new FileOutputStream(file);
		                     byte [] buffer =new byte [1024];
		                     int len;
		                     while((len=is.read(buffer))!=-1){
		                         fos.write(buffer,0,len);
		                     }
		                     is.close();
		                     fos.close();
		                     return	uri = Uri.fromFile(file);  //返回文件路径
		        	     } catch (IOException e) {    
		        	         e.printStackTrace();
		        	     } finally {
		        	         try { if (is != null) is.close(); } catch (IOException e) { }
		        	         try { if (fos != null) fos.close(); } catch (IOException e) { }
		        	         if (conn != null) conn.disconnect();
		        	         // uri is still null only when an IOException occurred, so a partial
		        	         // file is removed and a later exists() check will not treat it as
		        	         // cached.
		        	         if (uri == null) file.delete();
		        	     }
				   }
		        }else {
		           // The toast is shown directly, so this branch must run on a thread with a
		           // Looper, such as the UI thread.
		           Toast.makeText(BrowBmfwActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		          }
		        return uri;
		       }
}
