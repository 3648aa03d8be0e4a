/*
 * Builds a search filter for one list screen and hands it back to the calling activity as a SQL
 * WHERE clause. onCreate wires three buttons: the date button fills the date field through a
 * DatePickerDialog, cancel simply finishes, and OK reads the number and date fields plus two radio
 * groups. OK joins each chosen condition with "and", then adds the bxdw and flagd=0 conditions,
 * and returns the clause under the "SQL" extra with RESULT_OK. The caller has to start this
 * activity for a result to receive the clause.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

public class SetBxdgFindActivity extends Activity {

    private Handler mHandler;

    MyApplication myApp;
	String strServerIp;
	String strLoginBh;
	String strPlotBh;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_bxdg_find);
		// On API 14 and above, the main thread's policy is replaced by one that permits every
		// operation, so StrictMode does not flag work done on this thread.
		if (Build.VERSION.SDK_INT > 13) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		} 
		final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		final RadioGroup groupSl=(RadioGroup)findViewById(R.id.radioGroupSl);
		final RadioGroup groupCl=(RadioGroup)findViewById(R.id.radioGroupCl);

		myApp = (MyApplication)getApplication(); 
		
        getIntent().getExtras();
        
        // Values come from the shared application object; of these, only strLoginBh is read below,
        // in the closing bxdw condition.
        strServerIp=myApp.getServerIp();
        strLoginBh=myApp.getLoginBh();
        strPlotBh=myApp.getPlotBh();

        mHandler = new Handler() {  
	        @Override  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	            }  
	        	super.handleMessage(msg); 
	        } 
	    };
		//设置日期
		Button buttonRq=(Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new Button.OnClickListener() { 
			 public void onClick(View v) { 
				 // The dialog opens on the current date from the device calendar.
				 Calendar myCalendar = Calendar.getInstance(); 
				 DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() { 
					// DatePicker months are zero-based, so one is added, and a month or day below
					// 10 gets a leading zero; for example, month 2 and day 5 become 03 and 05,
					// joined with dashes after the year.
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) { 
						int intMonth;
				    	 String sYear=String.valueOf(year);
				    	 if (month+1<10){
				    		 intMonth=month+1;
				    		 String sMonth="0"+String.valueOf(intMonth);
				    		 if (dayOfMonth<10){
					    		 String sDay="0"+String.valueOf(dayOfMonth);
					 			editTextRq.setText(sYear+"-"+sMonth+"-"+sDay); 
				    		 }
				    		 else{
					    		 String sDay=String.valueOf(dayOfMonth);
					 			editTextRq.setText(sYear+"-"+sMonth+"-"+sDay); 
				    		 }
				    	 }
				    	 else{
				    		 String sMonth=String.valueOf(month+1);
				    		 if (dayOfMonth<10){
					    		 String sDay="0"+String.valueOf(dayOfMonth);
					 			editTextRq.setText(sYear+"-"+sMonth+"-"+sDay); 
				    		 }
				    		 else{
					    		 String sDay=String.valueOf(dayOfMonth);
					 			editTextRq.setText(sYear+"-"+sMonth+"-"+sDay); 
				    		 }					 			
				    	 }					    	 
				     } 
				     
				 }; 
				 DatePickerDialog myDateDialog = new DatePickerDialog(SetBxdgFindActivity.this, 
				                         myDateListener, 
				                         myCalendar.get(Calendar.YEAR), 
				                         myCalendar.get(Calendar.MONTH), 
				                         myCalendar.get(Calendar.DAY_OF_MONTH)); 
				 myDateDialog.show(); 
			 } 
		}); 
		
		//按钮返回事件
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// No result is set, so the caller receives RESULT_CANCELED and no SQL extra.
				finish();
			}
		});

		//按钮确定事件
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// single quotes are doubled so typed text stays inside the SQL literal
				String strBh = editTextBh.getText().toString().trim().replace("'", "''");
				String strRq = editTextRq.getText().toString().trim().replace("'", "''");
				// Each group must have a button checked, because the checked button's label text
				// is read directly to pick the filter.
				int radioButtonId = groupSl.getCheckedRadioButtonId(); //获取被选中的RadioButton的id
				RadioButton rb = (RadioButton)findViewById(radioButtonId);
				String strSl= rb.getText().toString().trim();
				radioButtonId = groupCl.getCheckedRadioButtonId(); //获取被选中的RadioButton的id
				rb = (RadioButton)findViewById(radioButtonId);
				String strCl= rb.getText().toString().trim();
				String strSql="";
				// Each filter starts the clause with "where" if the clause is still empty and
				// otherwise appends " and". For example, number A'1 followed by a date gives where
				// bh='A''1' and rqzd='...'.
				if(!strBh.equals("")){
					if(strSql.equals("")){
						strSql = "where bh='"+strBh+"'";
					}else{
						strSql += " and bh='"+strBh+"'";
					}
				}
				if(!strRq.equals("")){
					if(strSql.equals("")){
						strSql = "where rqzd='"+strRq+"'";
					}else{
						strSql += " and rqzd='"+strRq+"'";
					}
				}
				// The label 全部 skips this filter, 是 requires mansl to be non-empty, and any other
				// label requires it to be empty.
				if(!strSl.equals("全部")){
					if(strSql.equals("")){
						if(strSl.equals("是")){
							strSql = "where mansl<>''";
						}else{
							strSql = "where mansl=''";
						}
					}else{
						if(strSl.equals("是")){
							strSql += " and mansl<>''";
						}else{
							strSql += " and mansl=''";
						}
					}

				}
				// The same three-way choice as above, applied to mancl using the second radio
				// group.
				if(!strCl.equals("全部")){
					if(strSql.equals("")){
						if(strCl.equals("是")){
							strSql = "where mancl<>''";
						}else{
							strSql = "where mancl=''";
						}
					}else{
						if(strCl.equals("是")){
							strSql += " and mancl<>''";
						}else{
							strSql += " and mancl=''";
						}
					}

				}
				// The bxdw and flagd=0 conditions are added in every case, so the returned clause
				// is never empty and always ends with them.
				if(strSql.equals("")){
					strSql = "where bxdw='"+strLoginBh+"'"+" and flagd=0";
				}else{
					strSql += " and bxdw='"+strLoginBh+"'"+" and flagd=0";
				}
		        // The clause already begins with "where", so the receiver gets a complete WHERE
		        // clause from the "SQL" extra.
		        Intent data = new Intent();
		        data.putExtra("SQL", strSql);
		        setResult(RESULT_OK, data); 
				finish();
			}
		});
	}

}
