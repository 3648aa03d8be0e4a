/*
 * Sends a short text message to a recipient id by posting a form to the server and shows the
 * server's reply. onCreate reads the server address, login id, plot id and send setting from
 * MyApplication and pre-fills the recipient from the "Fsbh" extra. The OK handler checks, in
 * order, that the recipient is not empty and not the user, that the text is not empty, and, when
 * the send setting is "否", that the recipient starts with WY or YW. It then posts five fields on
 * the main thread, which the StrictMode change allows.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class SetWebmsgActivity extends Activity {
	MyApplication myApp;
	/**
	 * When strSendWebmsg is "否", only recipient ids with the WY or YW prefix are accepted.
	 */
	String strServerIp,strPlotBh,strLoginBh,strSendWebmsg;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_webmsg);
		
		// permitAll keeps StrictMode from raising NetworkOnMainThreadException for the HTTP call
		// made in the OK handler.
		if (Build.VERSION.SDK_INT>=14 ){
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();													      				   
			StrictMode.setThreadPolicy(policy);
		}
		
		final EditText editTextJsbh=(EditText)findViewById(R.id.editTextJsbh);
		final EditText editTextInfo=(EditText)findViewById(R.id.editTextInfo);
		
		myApp=(MyApplication)this.getApplication();	
		strServerIp=myApp.getServerIp();
		strLoginBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strSendWebmsg=myApp.getSendWebMsg();
		// The recipient comes from the "Fsbh" extra but stays editable.
		Bundle bundle=this.getIntent().getExtras();
		String strFsbh=bundle.getString("Fsbh");
		editTextJsbh.setText(strFsbh);

		final Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strJsbh=editTextJsbh.getText().toString();
				String strInfo=editTextInfo.getText().toString();
			
				// Each check shows a dialog and returns, so the first failed rule stops the send;
				// values are not trimmed, so a text of spaces counts as content.
				if (strJsbh.equals("") == true) {
					new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示")
	                .setIcon(android.R.drawable.ic_dialog_info)    
	                .setMessage("接收人不能为空")     
	                .setPositiveButton("确定",null)    
	                .create().show();
					return;
				}
				if (strJsbh.equals(strLoginBh) == true) {
					new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示")
	                .setIcon(android.R.drawable.ic_dialog_info)    
	                .setMessage("接收人不能为本人")     
	                .setPositiveButton("确定",null)    
	                .create().show();
					return;
				}
				if (strInfo.equals("") == true) {
					new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示")  
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("信息内容不能为空")  
					.setPositiveButton("确定", null)  
					.create().show();
					return;
				}
				if (strSendWebmsg.equals("否") == true) {
					// The first two characters are upper-cased and shorter ids are used whole:
					// "wy012" gives "WY" and passes, while "a" gives "A" and is rejected.
					String strTmp=strJsbh.length()>=2 ? strJsbh.substring(0,2).toUpperCase() : strJsbh.toUpperCase();
					if (strTmp.equals("WY") == false && strTmp.equals("YW") == false) {
						new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示")
		                .setIcon(android.R.drawable.ic_dialog_info)    
		                .setMessage("不允许发送站内短信给业主")     
		                .setPositiveButton("确定",null)    
		                .create().show();
						return;
					}
				}

				BasicNameValuePair bnv_jsbh=new BasicNameValuePair("jsbh",strJsbh);
			    BasicNameValuePair bnv_info=new BasicNameValuePair("info",strInfo);
			    BasicNameValuePair bnv_loginbh=new BasicNameValuePair("loginbh",strLoginBh);
			    BasicNameValuePair bnv_plotbh=new BasicNameValuePair("plotbh",strPlotBh);
			    // loginrb is always sent as "2", alongside the recipient, text, login id and plot
			    // id.
			    BasicNameValuePair bnv_loginrb=new BasicNameValuePair("loginrb","2");
			    List<NameValuePair> pairList=new ArrayList<NameValuePair>();
			    pairList.add(bnv_jsbh);
			    pairList.add(bnv_info);
			    pairList.add(bnv_loginbh);
			    pairList.add(bnv_plotbh);
			    pairList.add(bnv_loginrb);
				String urlvalue=strServerIp+"/webmsgAction!MobileSave.action";
			    try {  
			        // The pairs are sent as a URL-encoded form body in UTF-8.
			        HttpEntity requestHttpEntity=new UrlEncodedFormEntity(pairList,"UTF-8");
			        HttpPost request=new HttpPost(urlvalue);
			        request.setEntity(requestHttpEntity);
					HttpClient httpClient=new DefaultHttpClient();
	        	    HttpResponse response=httpClient.execute(request);
	        	    String strJson=EntityUtils.toString(response.getEntity(),"UTF-8");
	        	    httpClient.getConnectionManager().shutdown();
	        	    // The reply NO_FOUND_JSBH keeps the activity open so the recipient can be
	        	    // corrected; any other reply is shown verbatim, and confirming it finishes the
	        	    // activity.
	        	    if (strJson.equals("NO_FOUND_JSBH")) {
	        	    	new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("接收人不存在，请检查")
						.setPositiveButton("确定", null)    
						.create().show();	        	    	
	        	    }
	        	    else {
	    				AlertDialog.Builder b=new AlertDialog.Builder(SetWebmsgActivity.this).setTitle("提示");
	    				b.setIcon(android.R.drawable.ic_dialog_info);
	    				b.setMessage(strJson);
	    				b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog,int which) {
	    						dialog.dismiss();
	    						SetWebmsgActivity.this.finish();
	    					}
	    				});
	    				b.create().show();
	        	    }
			    }
			    catch (Exception e) {
			    	e.printStackTrace();
			    	Toast.makeText(SetWebmsgActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
			    }
			}
		});
	}
}
