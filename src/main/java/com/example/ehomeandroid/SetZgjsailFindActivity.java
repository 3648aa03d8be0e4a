/*
 * Builds a filter screen whose OK button turns the entered criteria into a SQL where clause and
 * hands it back to the calling activity. Server and login values are read from MyApplication when
 * the screen is created. The date button opens a picker that fills the date field. The OK handler
 * then reads three text fields, three radio groups and the payment spinner, adding one condition
 * per active filter. The clause goes back under the extra "SQL" with RESULT_OK; Cancel finishes
 * without setting a result.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Calendar;

public class SetZgjsailFindActivity extends Activity {
	private Handler mHandler;
	private ArrayAdapter<String> rbAdapter;
	/**
	 * Kept as a field so the OK handler can read the current selection when it runs.
	 */
	Spinner spinnerPayrb;

	MyApplication myApp;

	String strServerIp;
	String strLoginBh;
	String strPlotBh;
	String strLoginName;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zgjsail_find);
		// Allow network access on the main thread
		if (Build.VERSION.SDK_INT>=14) {
        	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
		final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		final EditText editTextWzmc=(EditText)findViewById(R.id.editTextWzmc);
		final RadioGroup groupSl=(RadioGroup) findViewById(R.id.radioGroupSl);
		final RadioGroup groupJs=(RadioGroup) findViewById(R.id.radioGroupJs);
		final RadioGroup groupZf=(RadioGroup) findViewById(R.id.radioGroupZf);
		spinnerPayrb=(Spinner)findViewById(R.id.spinnerPayrb);
	
		myApp=(MyApplication)getApplication();
		getIntent().getExtras();

		strServerIp=myApp.getServerIp();
		strLoginBh=myApp.getLoginBh();
		strPlotBh=myApp.getPlotBh();
		strLoginName=myApp.getLoginName();

        // Index 0 is the no-filter choice; the text of the other two entries is copied as-is into
        // the payrb condition.
        String[] strTmpList={"全部","货到付款","在线支付"};
        rbAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,strTmpList);
        rbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPayrb.setAdapter(rbAdapter);
        // Both callbacks are empty because the OK handler reads the selection directly with
        // getSelectedItem.
        spinnerPayrb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	}
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
        });
        
		Button buttonRq=(Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current date is used only as the picker's starting value.
				final Calendar calendar=Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						String strMonth,strDay;
						int nMonth,nDay;
						
						// DatePicker months are zero-based, so month index 2 becomes nMonth 3 and
						// then "03"; days below 10 get the same leading zero.
						nMonth=month+1;
						if (nMonth<10) {
							strMonth="0"+String.valueOf(nMonth);
						} else {
							strMonth=String.valueOf(nMonth);
						}
						nDay=dayOfMonth;
						if (nDay<10) {
							strDay="0"+String.valueOf(nDay);
						} else {
							strDay=String.valueOf(nDay);
						}
						// Always a ten-character yyyy-MM-dd value, which is the length compared
						// against substring(rqzd,1,10) below.
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}
				};
				DatePickerDialog dialog=new DatePickerDialog(SetZgjsailFindActivity.this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetZgjsailFindActivity.this.finish();
			}
		});
				
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strBh,strRq,strWzmc,strSql,strSl,strJs,strZf,strPayrb;
				
				// Single quotes are doubled so the values stay inside the SQL literals
				strBh=editTextBh.getText().toString().trim().replace("'", "''");
				// Trimming makes whitespace-only input count as empty, so that filter adds no
				// condition.
				strRq=editTextRq.getText().toString().trim().replace("'", "''");
				strWzmc=editTextWzmc.getText().toString().trim().replace("'", "''");

				// Each group needs a checked button: with none, getCheckedRadioButtonId returns
				// -1, findViewById gives null and getText fails.
				int radioButtonSlId=groupSl.getCheckedRadioButtonId();
				RadioButton rbsl=(RadioButton)SetZgjsailFindActivity.this.findViewById(radioButtonSlId);
				strSl=rbsl.getText().toString().trim();

				int radioButtonJsId=groupJs.getCheckedRadioButtonId();
				RadioButton rbjs=(RadioButton)SetZgjsailFindActivity.this.findViewById(radioButtonJsId);
				strJs=rbjs.getText().toString().trim();

				int radioButtonZfId=groupZf.getCheckedRadioButtonId();
				RadioButton rbzf=(RadioButton)SetZgjsailFindActivity.this.findViewById(radioButtonZfId);
				strZf=rbzf.getText().toString().trim();
				
				// Returns the String from strTmpList, because the adapter was built from that
				// array.
				strPayrb=spinnerPayrb.getSelectedItem().toString().trim();
				
				// Each active filter starts the clause with "where" if it is still empty,
				// otherwise appends " and ...". For example, bh A1 and wzmc pipe give "where
				// bh='A1' and wzmc like '%pipe%'". If no filter is active, an empty string is
				// returned.
				strSql="";
				if (!strBh.equals("")) {
					if (strSql.equals("")) {
						strSql="where bh='"+strBh+"'";
					} else {
						strSql=strSql+" and bh='"+strBh+"'";
					}
				}
				if (!strRq.equals("")) {
					if (strSql.equals("")) {
						strSql="where substring(rqzd,1,10)='"+strRq+"'";
					} else {
						strSql=strSql+" and substring(rqzd,1,10)='"+strRq+"'";
					}
				}
				if (!strWzmc.equals("")) {
					if (strSql.equals("")) {
						// Wildcards on both sides match the text anywhere inside wzmc.
						strSql="where wzmc like '%"+strWzmc+"%'";
					} else {
						strSql=strSql+" and wzmc like '%"+strWzmc+"%'";
					}
				}
				// The radio text 是 requires a non-empty rqsl; any other choice except 全部 requires
				// rqsl to be empty.
				if (!strSl.equals("全部")) {
					if (strSql.equals("")) {
						if (strSl.equals("是")) {
							strSql="where rqsl<>''";
						} else {
							strSql="where rqsl=''";
						}
					} else {
						if (strSl.equals("是")) {
							strSql=strSql+" and rqsl<>''";
						} else {
							strSql=strSql+" and rqsl=''";
						}
					}
				}
				// Uses the same mapping as the rqsl filter above, applied to rqjs.
				if (!strJs.equals("全部")) {
					if (strSql.equals("")) {
						if (strJs.equals("是")) {
							strSql="where rqjs<>''";
						} else {
							strSql="where rqjs=''";
						}
					} else {
						if (strJs.equals("是")) {
							strSql=strSql+" and rqjs<>''";
						} else {
							strSql=strSql+" and rqjs=''";
						}
					}
				}
				if (!strZf.equals("全部")) {
					if (strSql.equals("")) {
						// The radio text 已付 maps to payzfb='是'; any other choice except 全部 maps to
						// payzfb='否'.
						if (strZf.equals("已付")) {
							strSql="where payzfb='是'";
						} else {
							strSql="where payzfb='否'";
						}
					} else {
						if (strZf.equals("已付")) {
							strSql=strSql+" and payzfb='是'";
						} else {
							strSql=strSql+" and payzfb='否'";
						}
					}
				}
				if (!strPayrb.equals("全部")) {
					if (strSql.equals("")) {
						// Unlike the text fields, no quote doubling is done here, since the value
						// can only be one of the spinner's fixed entries.
						strSql="where payrb='"+strPayrb+"'";
					} else {
						strSql=strSql+" and payrb='"+strPayrb+"'";
					}
				}
				
				Intent intent=new Intent();
				// The clause may be empty, which means no filter was chosen.
				intent.putExtra("SQL", strSql);
				SetZgjsailFindActivity.this.setResult(RESULT_OK,intent);
				SetZgjsailFindActivity.this.finish();				
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the inflated R.menu.main be shown.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
}
