/*
 * Collects a plot number, a user number and a mobile number, prefilling the first two from
 * MyApplication, and submits them to the server's MobileInitKey action. The OK handler checks the
 * fields in order and reports only the first empty one. When all three are filled it posts them
 * and shows the server's sMessage in a dialog, closing the screen only when sSuccess is the string
 * true. The request runs inside the click handler on the main thread, under the relaxed thread
 * policy set in onCreate.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import org.json.JSONObject;

public class InitKeyActivity extends Activity
{
	EditText editPlotbh,editLoginbh,editMobile;
	String strPlotBh,strLoginBh,strMobile;
	MyApplication myApp;
	String strServerIp;
	boolean bGetZg;
	String[] strXmList=new String[100];
	int nZgCount;
	String strXzjg;
	boolean bWaitShowSelZgDialog=false;
	private Handler mHandler;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initkey);
		// Permitting everything lets the HTTP request in the OK handler run on the main thread,
		// which the default policy of newer Android versions rejects.
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		editPlotbh=(EditText)findViewById(R.id.editTextPlotbh);
		editLoginbh=(EditText)findViewById(R.id.editTextLoginbh);
		editMobile=(EditText)findViewById(R.id.editTextMobile);
		bGetZg=false;
		nZgCount=0;
		myApp=(MyApplication) this.getApplication();
		Intent intent=this.getIntent();   
		Bundle bundle=intent.getExtras();
		strServerIp= myApp.getServerIp();
		strLoginBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		editPlotbh.setText(strPlotBh);
		// The mobile number is never prefilled, so the user always types it before submitting.
		editLoginbh.setText(strLoginBh);
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				strPlotBh=editPlotbh.getText().toString();
				strLoginBh=editLoginbh.getText().toString();
				strMobile=editMobile.getText().toString();
				// Only the first empty field in the order plot, user, mobile gets a dialog; the
				// request is sent only when all three are non-empty.
				if(strPlotBh.equals(""))
				{
					new AlertDialog.Builder(InitKeyActivity.this)
			  			.setTitle("提示")
			  			.setIcon(android.R.drawable.ic_dialog_info)
			  			.setMessage("小区编号不能为空")
			  			.setPositiveButton("确定", null)
			  			.create()
			  			.show();
					
				}
				else if(strLoginBh.equals(""))
				{
					new AlertDialog.Builder(InitKeyActivity.this)
					  			.setTitle("提示")
					  			.setIcon(android.R.drawable.ic_dialog_info)
					  			.setMessage("用户编号不能为空")
					  			.setPositiveButton("确定", null)
					  			.create()
					  			.show();		
				}
				else if(strMobile.equals(""))
				{
					new AlertDialog.Builder(InitKeyActivity.this)
					  			.setTitle("提示")
					  			.setIcon(android.R.drawable.ic_dialog_info)
					  			.setMessage("手机号不能为空")
					  			.setPositiveButton("确定", null)
					  			.create()
					  			.show();						
				}
				else
				{
					BasicNameValuePair pPlotbh=new BasicNameValuePair("plotbh",strPlotBh);  
					BasicNameValuePair pLoginBh=new BasicNameValuePair("loginbh",strLoginBh); 
					BasicNameValuePair pMobile=new BasicNameValuePair("mobile",strMobile); 
					List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>(); 
					nameValuePairs.add(pPlotbh);  
					nameValuePairs.add(pLoginBh);
					nameValuePairs.add(pMobile);
					String baseUrl =new StringBuilder()   
			  			.append(strServerIp).append("/houseAction!MobileInitKey.action").toString(); 
			  		try { 
			  			// The three fields are sent as a UTF-8 encoded form body named plotbh,
			  			// loginbh and mobile.
			  			HttpEntity httpEntity =new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
			  			HttpPost httpPost=new HttpPost(baseUrl); 
			  			httpPost.setEntity(httpEntity);
			  			HttpClient httpClient = new DefaultHttpClient();
			  			HttpResponse httpResponse = httpClient.execute(httpPost);
			  			String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");   
			  			httpClient.getConnectionManager().shutdown();
			  			JSONObject jsonobjectTest = new JSONObject(resultString);  
			  			// Both keys must be present or getString throws into the catch below; the
			  			// values are final so the dialog listener can read strSuccess.
			  			final String strSuccess=jsonobjectTest.getString("sSuccess");
			  			final String strMessage=jsonobjectTest.getString("sMessage");
			  			AlertDialog.Builder builder = new AlertDialog.Builder( InitKeyActivity.this );   
	 					   builder.setTitle( "提示" );   
	 					   builder.setIcon(android.R.drawable.ic_dialog_info);   
	 					   builder.setMessage( strMessage );   
	 					   builder.setPositiveButton( "确定",   
	 					   new DialogInterface.OnClickListener()   
	 					   {   
	 					      public void onClick( DialogInterface dialog, int which )   
	 					      {   
	 					    	 dialog.dismiss();
	 					    	 // Any sSuccess other than the exact string true keeps the screen
	 					    	 // open, so the user can correct the fields and submit again.
	 					    	 if(strSuccess.equals("true"))
	 					    		 finish();
	 					      }   
	 					   });      
	 					   builder.create().show();   
			  		} catch (Exception e) { 
			  			// Network or JSON failures are printed and toasted, and no dialog is shown.
			  			e.printStackTrace();
			  			Toast.makeText(InitKeyActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
			  		} 							
				}
			}
		});
	}
}
