/*
 * Lets a buyer submit a rating and comment for an order. The comment text and the checked radio
 * button's label are posted to the server together with the buyer, seller, item and order
 * identifiers, and the server's reply is shown in a dialog. The post runs synchronously inside the
 * click handler, which the relaxed StrictMode policy set in onCreate allows. Confirming the reply
 * dialog returns RESULT_OK to the caller and closes the screen; Cancel closes it without setting a
 * result. returnBitMap caches a downloaded image on external storage.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SetBuypfActivity extends Activity {
	//全局变量
	MyApplication  myApp;  
	/**
	 * Seller, item and order identifiers from the launching intent, sent back as sellerbh, wzbh
	 * and orderid in the post.
	 */
	String   strSellerBh;
	String   strWzbh;
	String  strOrderId;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_buypf);
		
        // Permitting all thread-policy actions lets the click handler's HTTP post run on the main
        // thread without NetworkOnMainThreadException.
        if(Build.VERSION.SDK_INT > 13)   
        {   
    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
    	    StrictMode.setThreadPolicy(policy);   
        }
		
        //全局变量
      	myApp=(MyApplication)getApplication();
      	
		final EditText editTextInfo=(EditText)this.findViewById(R.id.editTextInfo);
		final RadioGroup groupPfjg =(RadioGroup)this.findViewById(R.id.radioGroupPfjg);
		
		  //取值
	    Bundle bundle =this.getIntent().getExtras();
	    strSellerBh=bundle.getString("SellerBh");
	    strWzbh=bundle.getString("Wzbh");		
	    strOrderId=bundle.getString("OrderId");
	  
	    final Handler mHandler=new Handler()
	    {
			@Override
			public void handleMessage(Message msg)	
			{
				int n=msg.what;
				super.handleMessage(msg);
			}
	    };
	    
        //取消
        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {     
            	// Finishing without setResult leaves the caller with RESULT_CANCELED.
            	finish();
            }
        });      
		
        //确定
		Button buttonOk= (Button)this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener()	
		{
			@Override
			public void onClick(View v) 
			{		
				//取控件值
				String strInfo=editTextInfo.getText().toString();
				int radioButtonPfjgId=groupPfjg.getCheckedRadioButtonId();
				RadioButton rbpfjg=(RadioButton)SetBuypfActivity.this.findViewById(radioButtonPfjgId);
				// The rating sent is the checked button's visible label with surrounding spaces
				// trimmed, not its id.
				String strPfjg=rbpfjg.getText().toString().trim(); 
				
				//判断是否为空
				if(strInfo.equals(""))
				{
					new AlertDialog.Builder(SetBuypfActivity.this)  
					   .setTitle("提示") 
					   .setIcon(android.R.drawable.ic_dialog_info) 
					   .setMessage("评论内容不能为空") 
					   .setPositiveButton("确定", null) 
					   .create().show(); 
					return;
				}								
			    //HttpPost连接对象  
			    BasicNameValuePair  param2=new BasicNameValuePair("info", strInfo);
			    BasicNameValuePair  param3=new BasicNameValuePair("buyerbh", myApp.getLoginBh());
			    BasicNameValuePair  param4=new BasicNameValuePair("buyermc", myApp.getLoginMc());
			    BasicNameValuePair  param5=new BasicNameValuePair("pfjg", strPfjg);	
			    BasicNameValuePair  param6=new BasicNameValuePair("sellerbh", strSellerBh);	
			    BasicNameValuePair  param7=new BasicNameValuePair("wzbh", strWzbh);	
			    BasicNameValuePair  param8=new BasicNameValuePair("orderid", strOrderId);			    
	            
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
				nameValuePairs.add(param2);
				nameValuePairs.add(param3);
				nameValuePairs.add(param4);
				nameValuePairs.add(param5);
				nameValuePairs.add(param6);
				nameValuePairs.add(param7);
				nameValuePairs.add(param8);
				
				//获取 HttpPost 连接对象  
				String strUrl=myApp.getServerIp()+"/buypfAction!MobileSave.action";
			    
				try
				{	
				   //实体entity
				   HttpEntity httpEntity=new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				   HttpPost httpPost = new HttpPost(strUrl);
			       httpPost.setEntity(httpEntity);
			       //获取 HttpClient 对象
			       HttpClient httpClient =new DefaultHttpClient();
			       //获取 HttpResponse
			       HttpResponse httpResponse = httpClient.execute(httpPost);
			       // The reply body is shown as-is as the dialog message.
			       String  resultString=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			       httpClient.getConnectionManager().shutdown();
					
				   //提示窗口
				   XksoftAlertDialog builder = new XksoftAlertDialog(SetBuypfActivity.this).builder(); 
		           builder.setTitle("提示"); 
		           builder.setMsg(resultString);		          
				   builder.setPositiveButton("确定", new View.OnClickListener() 
				   {							
					 @Override
					 public void onClick(View v) 
					 { 	
						 // RESULT_OK is set only after the user acknowledges the reply, whatever
						 // text the server returned.
						 setResult(RESULT_OK);
					     finish();
					 } 
				   }); 
                 //显示对话框
                 builder.show();
				}
				catch (Exception e)
				{	
					e.printStackTrace();
					// Any failure, from encoding to the request, only shows this toast; the screen
					// stays open so the user can retry.
					Toast.makeText(SetBuypfActivity.this,"评论提交失败，请稍后重试",Toast.LENGTH_LONG).show();
				}
			}	
		});
	}
	
	/**
	 * Returns the cached file under wuyequan/adtffj if it exists, or else downloads it; returns
	 * null when storage is not mounted or the download fails. The storage toast is shown directly,
	 * so a caller off the UI thread would need a Looper for it.
	 */
	public Uri returnBitMap(String url,String filename) 
	{
        String strDir=Environment.getExternalStorageDirectory().getPath();
    	
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
    	    File mars_file=new File(strDir+"/wuyequan/adtffj");               
            if(!mars_file.exists())
            	mars_file.mkdirs(); 	          
	        
	        File file=new File(strDir+"/wuyequan/adtffj/"+filename);
	        
	        //已存在则返回图片
	        if(file.exists())
	        {
	    		return Uri.fromFile(file);
	        }
	        //下载网络图片
	        else
	        {
	        	  URL myFileUrl = null;  
		          try 
		          {  
		                myFileUrl = new URL(url);  
		          } 
		          catch (IOException e) 
		          {  
		                e.printStackTrace(); 
		                return null;
		          }  
		          HttpURLConnection conn = null;
		          InputStream is = null;
		          FileOutputStream fos = null;
		          try 
		          {  
		              conn = (HttpURLConnection)  myFileUrl.openConnection();  
		              // The 5000 ms limit applies to connecting only.
		              conn.setConnectTimeout(5000);  
		              conn.setDoInput(true);  
		              conn.connect();  
		              is=conn.getInputStream();
		              
		              fos=new FileOutputStream(file);
		              byte[] buffer=new byte[1024];
		              int len=0;
		              while((len=is.read(buffer))!=-1)
		              {
		            	  fos.write(buffer,0,len);
		              }
		              is.close();
		              fos.close();
	    		      return Uri.fromFile(file);
		          }
		          catch (IOException e) 
		          {  
		                e.printStackTrace();  
		                // The partial file is removed only if the output stream was opened; a
		                // failure before that point leaves no file behind.
		                if(fos!=null)
		                {
		                    try { fos.close(); } catch (IOException ex) {}
		                    file.delete();
		                }
	                    return null;   
	          }  
		          finally
		          {
		              try { if(is!=null) is.close(); } catch (IOException ex) {}
		              try { if(fos!=null) fos.close(); } catch (IOException ex) {}
		              if(conn!=null) conn.disconnect();
		          }
	        }
        }
    	else
    	{
    		//请先安装好SD卡
    		Toast.makeText(this,"请先安装好SD卡",Toast.LENGTH_LONG).show();	
    	    return null;
    	}
   }	
}
