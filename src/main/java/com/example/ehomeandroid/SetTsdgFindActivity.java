/*
 * Lets the user set filters for a record search and returns them to the caller as an SQL where
 * clause in the result intent under "SQL". Three text fields and two radio groups feed the OK
 * handler, which joins the non-empty conditions and always adds the login and flagd filters. A
 * background thread started from onCreate loads a list of names from the server so one can be
 * picked for editTextTsdx. The worker and the UI thread share bGetZg, nZgCount and strXmList and
 * talk through the Handler: message 2 means the list loaded, message 3 means loading failed. If
 * the user asks for the picker before the list is ready, bWaitShowSelZgDialog makes the handler
 * show it, or a failure toast, once the worker finishes.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetTsdgFindActivity extends Activity {

	/**
	 * Becomes true only after the worker has filled strXmList and nZgCount; SelZg shows the picker
	 * only while it is true.
	 */
	boolean bGetZg;
	/**
	 * GetZg replaces this array with one sized to the server's reply, and readers only use the
	 * first nZgCount entries.
	 */
	String[] strXmList=new String[100];
	int nZgCount;
	String strXzjg;
	String strServerIp,strPlotBh,strLoginBh;
	private android.os.Handler mHandler;
	/**
	 * Set when SelZg runs before the list is ready; the handler clears it, so the deferred dialog
	 * or failure toast appears at most once per request.
	 */
	boolean bWaitShowSelZgDialog=false;
	/**
	 * Set by message 3 so that the next SelZg call starts GetZg again instead of waiting for a
	 * message that will not come.
	 */
	boolean bGetZgFailed=false;
	EditText editTextTsdx;
	
	MyApplication myApp;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tsdg_find);
		
		// Lifting the thread policy on API 14 and later stops StrictMode from flagging disk or
		// network work done on the main thread.
		if (Build.VERSION.SDK_INT>=14 ){
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();													      				   
			StrictMode.setThreadPolicy(policy);
		}
		
		editTextTsdx=(EditText)findViewById(R.id.editTextTsdx);
		EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		RadioGroup groupSl=(RadioGroup)findViewById(R.id.radioGroupSl);
		RadioGroup groupCl=(RadioGroup)findViewById(R.id.radioGroupCl);
		
		bGetZg=false;
		nZgCount=0;
		
		myApp=(MyApplication)this.getApplication();	
		this.getIntent().getExtras();
		strServerIp=myApp.getServerIp();
		strLoginBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		
		// The handler is created on the main thread, so handleMessage runs there and may show
		// dialogs and toasts posted from the worker thread.
		mHandler=new android.os.Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 2://显示员工选择窗口
					    if (bWaitShowSelZgDialog==true) {
					    	bWaitShowSelZgDialog=false; 
					    	SelZg();
					    }
						break;
					case 3://获取员工资料失败
						bGetZgFailed=true;
						if (bWaitShowSelZgDialog==true) {
							bWaitShowSelZgDialog=false;
							Toast.makeText(SetTsdgFindActivity.this,"获取员工资料失败，请重试!",Toast.LENGTH_LONG).show();
						}
						break;
				}
				super.handleMessage(msg);
			}
		};
		
		final Button buttonRq=(Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c=Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener () {
					@Override
					public void onDateSet(DatePicker datePicker,int year,int month,int dayOfMonth) {
						String strMonth,strDay;
						
						// DatePicker months are zero-based, so the month is incremented before
						// padding; month index 2 and day 5 become "03" and "05".
						month++;
						if (month<10) {
							strMonth="0"+String.valueOf(month);
						}
						else {
							strMonth=String.valueOf(month);
						}
						if (dayOfMonth<10) {
							strDay="0"+String.valueOf(dayOfMonth);
						}
						else {
							strDay=String.valueOf(dayOfMonth);
						}
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}
				};
				// The picker opens on today's date taken from Calendar.
				DatePickerDialog dialog=new DatePickerDialog(SetTsdgFindActivity.this,dateListener,c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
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
				String sqlstr;
				
				// single quotes are doubled so the values stay inside their SQL literals
				String strBh=editTextBh.getText().toString().trim().replace("'","''");
				String strRq=editTextRq.getText().toString().trim().replace("'","''");
				String strTsdx=editTextTsdx.getText().toString().trim().replace("'","''");
				// The label text of the checked button decides the condition below, so the
				// comparisons depend on the layout's button texts.
				final int radioButtonId=groupSl.getCheckedRadioButtonId();
				RadioButton rb=(RadioButton)findViewById(radioButtonId); 	            
				String strSl=rb.getText().toString().trim();
				final int radioButtonId1=groupCl.getCheckedRadioButtonId();
				RadioButton rb1=(RadioButton)findViewById(radioButtonId1);
	            String strCl=rb1.getText().toString().trim();

	    		// Each condition checks whether sqlstr is still empty to choose between "where"
	    		// and " and", so whichever filter is present first opens the clause.
	    		sqlstr="";
	    		
	    		if (strBh.equals("")==false) {
	    			if (sqlstr.equals("")==true) {
	    				sqlstr="where bh='"+strBh+"'";
	    			}
	    			else {
	    				sqlstr=sqlstr+" and bh='"+strBh+"'";
	    			}
	    		}
	    		if (strRq.equals("")==false) {
	    			if (sqlstr.equals("")==true) {
	    				sqlstr="where rqzd='"+strRq+"'";
	    			}
	    			else {
	    				sqlstr=sqlstr+" and rqzd='"+strRq+"'";
	    			}
	    		}
	    		if (strTsdx.equals("")==false) {
	    			if (sqlstr.equals("")==true) {
	    				sqlstr="where tsdx='"+strTsdx+"'";
	    			}
	    			else {
	    				sqlstr=sqlstr+" and tsdx='"+strTsdx+"'";
	    			}
	    		}
	    		// 全部 adds no condition; 是 requires a non-empty mansl, and any other label requires
	    		// an empty one. The mancl group below follows the same rule.
	    		if (strSl.equals("全部")==false) {
	    			if (sqlstr.equals("")==true) {
	    				if (strSl.equals("是")==true) {
	    					sqlstr="where mansl<>''";
	    				}
	    				else {
	    					sqlstr="where mansl=''";
	    				}
	    			}
	    			else {
	    				if (strSl.equals("是")==true) {
	    					sqlstr=sqlstr+" and mansl<>''";
	    				}
	    				else {
	    					sqlstr=sqlstr+" and mansl=''";
	    				}
	    			}
	    		}
	    		if (strCl.equals("全部")==false) {
	    			if (sqlstr.equals("")==true) {
	    				if (strCl.equals("是")==true) {
	    					sqlstr="where mancl<>''";
	    				}
	    				else {
	    					sqlstr="where mancl=''";
	    				}
	    			}
	    			else {
	    				if (strCl.equals("是")==true) {
	    					sqlstr=sqlstr+" and mancl<>''";
	    				}
	    				else {
	    					sqlstr=sqlstr+" and mancl=''";
	    				}
	    			}
	    		}
	    		// The tsdw and flagd=0 filters are always added; with only bh "A1" entered and
	    		// both groups on 全部 the result is "where bh='A1' and tsdw='<login>' and flagd=0".
	    		if (sqlstr.equals("")==true) {
	    			sqlstr="where tsdw='"+strLoginBh+"' and flagd=0";
	    		}
	    		else {
	    			sqlstr=sqlstr+" and tsdw='"+strLoginBh+"' and flagd=0";
	    		}
	        	// The caller gets the clause with RESULT_OK, while Cancel finishes without setting
	        	// a result.
	        	Intent wr=new Intent();
	        	wr.putExtra("SQL",sqlstr);
	        	SetTsdgFindActivity.this.setResult(RESULT_OK,wr);
	    		SetTsdgFindActivity.this.finish();
			}
		});
		
		final Button buttonSel=(Button)findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelZg();
			}
		});
		// Loading starts at once, so the list is usually ready by the time buttonSel is tapped.
		GetZg();
	}

	public void SelZg() {
		// While a deferred show is pending, further calls do nothing, so repeated taps do not
		// stack toasts or retries.
		if (bWaitShowSelZgDialog==false) {
			if (bGetZg==true) {
				AlertDialog.Builder builder=new AlertDialog.Builder(SetTsdgFindActivity.this);  
				builder.setTitle("请选择员工");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				// The first nZgCount names are copied into an array of exact size for the dialog.
				// Item 0 is preselected, so strXzjg starts as the first name and OK works without
				// touching the list.
				final String[] strTmpList=new String[nZgCount];
				for (int i=0;i<nZgCount;i++) {
					strTmpList[i]=strXmList[i];
				}
				strXzjg="";
				if (nZgCount>=1) {
					strXzjg=strTmpList[0];
				}
				builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() { 	   
					public void onClick(DialogInterface dialog, int which) { 
						// which indexes strXmList directly; this matches strTmpList because the
						// copy keeps the same order.
						strXzjg=strXmList[which];
					} 
				});  
				builder.setPositiveButton("确  定",new   DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) { 
						// Only the positive button writes the choice into the field; cancelling
						// leaves it unchanged.
						editTextTsdx.setText(strXzjg);
					}
				});  
				builder.setNegativeButton("取  消",null);  
				builder.create().show();
			}
			else {
				bWaitShowSelZgDialog=true; 
				// A new load starts only after a recorded failure; if a load is still running, the
				// code just waits for its message.
				if (bGetZgFailed==true) {
					bGetZgFailed=false;
					GetZg();
				}
				Toast toast;
				toast=Toast.makeText(this,"正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
			}
		}	
	}
	
	public void GetZg() {
		new Thread() {
			public void run() {
				try {
					// Resetting these first makes SelZg treat the list as not ready during a
					// reload.
					bGetZg=false;
					nZgCount=0;
					String urlvalue=strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;
					
					HttpGet request=new HttpGet(urlvalue);
					HttpClient httpClient=new DefaultHttpClient();
					HttpResponse response=httpClient.execute(request);
					// The body is decoded as UTF-8 and must be a JSON array of objects, each with
					// a "name" string.
					String strJson=EntityUtils.toString(response.getEntity(),"UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONArray jsonArray=new JSONArray(strJson);
            		
            		strXmList=new String[jsonArray.length()];
            		for (int i=0;i<strXmList.length;i++) {
            			strXmList[i]="";
            		}
            		nZgCount=jsonArray.length();
            		for (int i=0;i<jsonArray.length();i++) {
            			JSONObject jsonobject=jsonArray.getJSONObject(i);
        				strXmList[i]=jsonobject.getString("name").trim();
            		}
					// bGetZg is set only after every name is stored, then message 2 lets a waiting
					// SelZg open the dialog.
					bGetZg=true;
					mHandler.sendEmptyMessage(2);
				}
			    catch (Exception e) {
			    	e.printStackTrace();
			    	mHandler.sendEmptyMessage(3);
			    }	
			}
		}.start();
	}
}
