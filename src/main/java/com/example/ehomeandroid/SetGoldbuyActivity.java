/*
 * Runs a screen that exchanges gold for an item. It reads the item code, name, unit price and
 * stock from the launching Intent, lets the user set a quantity and a delivery address, posts the
 * order to the server, and hands the returned gold, stock and success values back to the caller.
 * An address can come from an activity started for result with request code 101, or from a choice
 * dialog built by SelDz. That dialog uses arrays that GetDz fills on a worker thread, after which
 * GetDz signals the Handler with message 1. bWaitShowSelDzDialog and bGetDz let a SelDz call made
 * before the data arrives be put off and replayed by the handler.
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
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetGoldbuyActivity extends Activity {
	EditText editTextWzbh;
    EditText editTextWzmc;
    EditText editTextWzsl;    
    EditText editTextGold;        
    EditText editTextExpress;
    MyApplication myApp;
    /**
     * Unit price as text; it is parsed with Integer.parseInt each time a total is needed.
     */
    String strWzdj;
    /**
     * Stock limit for the quantity check; after a successful post it is replaced by the server's
     * sKcsl and returned to the caller.
     */
    String strKcsl;
    String strSuccess;
    String strGold;
    /**
     * The current recipient, starting from the application-level defaults. It is overwritten by
     * dialog choices or activity results and always shown as "address,name,phone" in
     * editTextExpress.
     */
    String strXzName;
    String strXzPhone;
    String strXzAddress;
    /**
     * True while a SelDz call is waiting for GetDz to finish; the handler clears it and calls
     * SelDz again.
     */
    boolean bWaitShowSelDzDialog=false;
    /**
     * True only after GetDz has parsed every address; SelDz shows the list only when it is set.
     */
    boolean bGetDz;
    int nDzCount;
    /**
     * Rows of [name, address, phone] with room for 100. GetDz writes one row per JSON element, so
     * a longer array raises an index exception, which GetDz's catch swallows.
     */
    String strXmList[][] = new String[100][3];     
    /**
     * Dialog text for each address row, at the same index as strXmList.
     */
    String strXmListView[] = new String[100];  
    /**
     * Created on the main thread in onCreate, so handleMessage runs on the UI thread and can show
     * dialogs for the worker thread in GetDz.
     */
    private Handler mHandler;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_goldbuy);  
        
        // The OK button runs its HTTP POST directly on the UI thread. The permitAll policy stops
        // StrictMode from rejecting network access on the main thread.
        if (Build.VERSION.SDK_INT > 13)  {  
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
            StrictMode.setThreadPolicy(policy);  
        }
        
        myApp = (MyApplication) getApplication();
        
        // Expects Buy_Wzdj, Buy_Kcsl, Buy_Wzbh and Buy_Wzmc extras; with no extras at all,
        // getExtras returns null and the next line throws.
        Bundle bundle=getIntent().getExtras();
        strWzdj=bundle.getString("Buy_Wzdj");
        strKcsl=bundle.getString("Buy_Kcsl");
        nDzCount=0;
        bGetDz=false;
       
        editTextWzbh=(EditText)findViewById(R.id.editTextWzbh);
        editTextWzmc=(EditText)findViewById(R.id.editTextWzmc);
        editTextWzsl=(EditText)findViewById(R.id.editTextWzsl);   
        editTextGold=(EditText)findViewById(R.id.editTextGold);          
        editTextExpress=(EditText)findViewById(R.id.editTextExpress);
        
        editTextWzbh.setText(bundle.getString("Buy_Wzbh")); 
        editTextWzmc.setText(bundle.getString("Buy_Wzmc"));
        // Quantity starts at 1, so the initial total is just the unit price.
        editTextWzsl.setText("1");
        editTextGold.setText(strWzdj);   
        
        strXzName=myApp.getSjName();
        strXzPhone=myApp.getSjPhone();
        strXzAddress=myApp.getSjAddress();
        editTextExpress.setText(strXzAddress+ ","+strXzName+","+strXzPhone);
        
        mHandler=new Handler()
        {
            public void handleMessage(Message msg)
            {
            	switch (msg.what)
            	{
            	    // Message 1 shows the dialog only if a SelDz call was put off; otherwise the
            	    // fetched addresses are just kept for later.
            	    case 1:
            	    	if (bWaitShowSelDzDialog)
            	    	{
            	    		// The flag must be cleared first, because SelDz does nothing while it
            	    		// is set.
            	    		bWaitShowSelDzDialog=false;
            	    		SelDz();
            	    	}
                	    break;
            	        
            	}
               super.handleMessage(msg);
            }
        };
       
        
        editTextWzsl.setOnFocusChangeListener(new View.OnFocusChangeListener(){         
             @Override           
             public void onFocusChange(View v, boolean hasFocus) {                
                 // Recomputes the total when focus leaves the quantity field, e.g. quantity 3 at
                 // price 50 gives 150; text that is not an integer makes parseInt throw.
                 if (!hasFocus){ 
                 	String strWzsl=editTextWzsl.getText().toString().trim();
                 	if (!strWzsl.equals("")){
                  		editTextGold.setText(Integer.toString(Integer.parseInt(strWzsl)*Integer.parseInt(strWzdj)));
                 	}
                 }           
             }         
        });
        
        //取消
        Button buttonCancel=(Button)findViewById(R.id.buttonCancel);  
        buttonCancel.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {  
                finish();
            }
        });
        
        //收货地址
        Button buttonShdz=(Button)findViewById(R.id.buttonShdz);  
        buttonShdz.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {  
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
				intent.putExtras(bundle);	                              
				intent.setClass(SetGoldbuyActivity.this, SelDzActivity.class); 
				// Uses the same request code 101 as the add-address launch in SelDz, so
				// onActivityResult treats both results the same way.
				startActivityForResult(intent,101);  
            }
        });                

        //兑换
        Button buttonOk=(Button)findViewById(R.id.buttonOk);    
        buttonOk.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {  
            	String strWzbh=editTextWzbh.getText().toString();
            	String strWzmc=editTextWzmc.getText().toString();
            	String strWzsl=editTextWzsl.getText().toString().trim();
            	String strExpress=editTextExpress.getText().toString();
            	// The total is recomputed here rather than read from editTextGold, so it matches
            	// the quantity even if focus never left that field.
            	String strJe=strWzsl.equals("") ? "" : Integer.toString(Integer.parseInt(strWzsl)*Integer.parseInt(strWzdj));
 
            	// Checks run in order and only the first failure is shown: item code, quantity,
            	// then quantity against stock.
            	if (strWzbh.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetGoldbuyActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("商品编号不能为空!");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();
            	}
            	else if (strWzsl.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetGoldbuyActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("数量不能为空!");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();
            	}
            	else if (Integer.parseInt(strWzsl)>Integer.parseInt(strKcsl)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetGoldbuyActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("兑换数量不能大于剩余数量!");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();            		
            	}
            	else if (strJe.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetGoldbuyActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("所属金币不能为空!");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();            		
            	}
            	else{
            		//网络通信		
    		        BasicNameValuePair pName0 = new BasicNameValuePair("wzbh", strWzbh);  
    		        BasicNameValuePair pName1 = new BasicNameValuePair("je", strJe);
    		        BasicNameValuePair pName2 = new BasicNameValuePair("loginbh", myApp.getLoginBh());
    		        BasicNameValuePair pName3 = new BasicNameValuePair("plotbh", myApp.getPlotBh());
    		        BasicNameValuePair pName4 = new BasicNameValuePair("express", strExpress);
    		        BasicNameValuePair pName5 = new BasicNameValuePair("wzmc", strWzmc);
    		        BasicNameValuePair pName6 = new BasicNameValuePair("dj", strWzdj);
    		        BasicNameValuePair pName7 = new BasicNameValuePair("sl", strWzsl);
    		        BasicNameValuePair pName8 = new BasicNameValuePair("loginname", myApp.getLoginName());
    		        List<NameValuePair> parameters = new ArrayList<NameValuePair>();		        
    		        parameters.add(pName0);   
    		        parameters.add(pName1);   
    		        parameters.add(pName2);       
    		        parameters.add(pName3);   
    		        parameters.add(pName4);   
    		        parameters.add(pName5);   
    		        parameters.add(pName6);
    		        parameters.add(pName7);
    		        parameters.add(pName8);
    		
    		        // The server address from the application with the order-save path appended.
    		        String url = myApp.getServerIp() + "/goldbuyAction!MobileSave.action";
    		        try
    		        {
    		            // Form fields are encoded as UTF-8 so Chinese text in the name and address
    		            // arrives intact.
    		            HttpEntity requestHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");		      
    		            HttpPost postMethod = new HttpPost(url);
    		            postMethod.setEntity(requestHttpEntity);
    		
    		            HttpClient httpClient = new DefaultHttpClient();
    		            HttpResponse response = httpClient.execute(postMethod);
    		            String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");            	
    		            // The body is read into a string before the connection manager is shut
    		            // down, so shutting down loses nothing.
    		            httpClient.getConnectionManager().shutdown();
    		            JSONObject jsonobjectTest=new JSONObject(strResult);  
    		            
    		            // The response must contain sSuccess, sGold, sKcsl and sMessage; a missing
    		            // key throws JSONException and ends in the failure toast below.
    		            strSuccess=jsonobjectTest.getString("sSuccess");
    		            strGold=jsonobjectTest.getString("sGold");
    		            strKcsl=jsonobjectTest.getString("sKcsl");
    		            String strMessage=jsonobjectTest.getString("sMessage");
    		 		        		            
                        AlertDialog.Builder builder = new AlertDialog.Builder(SetGoldbuyActivity.this);
                        builder.setTitle("提示");
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setMessage(strMessage);
                        // The result is set only when the user confirms the message. sSuccess is
                        // passed back whatever its value, so the caller decides whether the
                        // exchange worked.
                        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {                              
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
        					    Intent intent = new Intent();
        					    Bundle bundle = new Bundle();
        					    bundle.putString("Gold", strGold);
        					    bundle.putString("Kcsl", strKcsl);
        					    bundle.putString("Success", strSuccess);
        					    intent.putExtras(bundle);
        					    setResult(RESULT_OK, intent);
        					    
        						finish();
                           }
                            });         
                        builder.create().show();  
                        
    		        }catch (Exception e) {
    		            e.printStackTrace();
    		            Toast.makeText(SetGoldbuyActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
    		        }
            	}
            }
        });        
    }
    
    public void SelDz()
    {
		// While a deferred call is pending, extra calls return at once, so only one deferral is
		// ever queued.
		if (!bWaitShowSelDzDialog)
		{
			if (bGetDz)
			{
		       	AlertDialog.Builder builder=new AlertDialog.Builder(this);
		       	builder.setTitle("请选择收货地址");
		       	builder.setIcon(android.R.drawable.ic_dialog_info);              	
              	// Only the first nDzCount entries are copied, because the arrays always hold 100
              	// slots with empty tails.
              	String strTmpList[]=new String[nDzCount];
              	System.out.println("2");
              	for (int i=0;i<nDzCount;i++){
              		strTmpList[i]=strXmListView[i];
              	}
              	System.out.println("3");
              	// Preselects row 0 to match the checked index passed to setSingleChoiceItems. With
              	// no addresses the fields stay empty and confirming writes ",,".
              	strXzName="";
              	strXzPhone="";
              	strXzAddress="";
              	if (nDzCount>=1){
              		strXzName=strXmList[0][0];
              		strXzAddress=strXmList[0][1];
              		strXzPhone=strXmList[0][2];
              	}
              	    
		       	builder.setSingleChoiceItems(strTmpList, 0,new DialogInterface.OnClickListener() {
		       		@Override
		       		public void onClick(DialogInterface dialog, int which) {
		       			// Tapping a row updates the recipient fields at once, even if the dialog
		       			// is later cancelled; only the OK button copies them into the text field.
		       			strXzName=strXmList[which][0];
		        		strXzAddress=strXmList[which][1];
		        		strXzPhone=strXmList[which][2];
		        		
		       		}
		       	});
		       	// Starts SetShdzActivity for a new address; its result is written straight into
		       	// the field by onActivityResult, not added to the list.
		       	builder.setNeutralButton("增  加",new DialogInterface.OnClickListener() {
		       		@Override
		       		public void onClick(DialogInterface dialog, int which) {
        			    Intent intent = new Intent();
        			    Bundle bundle = new Bundle();
 	  					intent.putExtras(bundle);	                              
  						intent.setClass(SetGoldbuyActivity.this, SetShdzActivity.class); 
  						
  						startActivityForResult(intent,101);                       
		       		}
		       	});
		       	builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
		       		@Override
		       		public void onClick(DialogInterface dialog, int which) {

            	        editTextExpress.setText(strXzAddress+ ","+strXzName+","+strXzPhone);

		       		}
		       	});
		       	builder.setNegativeButton("取  消",null);
		       	builder.create().show();		                		
				
			}
			else
			{
				// Addresses are not ready yet, so the call is put off. The handler replays it once
				// GetDz posts message 1.
				bWaitShowSelDzDialog=true;
                Toast toast=Toast.makeText(this,"正在获取收货地址信息，请稍候....!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();				
			}
		}
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled or failed results leave the current address unchanged.
    	if (resultCode == RESULT_OK) 
    	{ 
    		   if (requestCode == 101)
    		   {
    			      //收货信息
    			      Bundle bundle = data.getExtras();
    			      // Both address sources must return Name, Phone and Address extras.
    			      strXzName=bundle.getString("Name");
    			      strXzPhone=bundle.getString("Phone");
    			      strXzAddress=bundle.getString("Address");
    			      editTextExpress.setText(strXzAddress+ ","+strXzName+","+strXzPhone);
    		    }
    	}
         
        super.onActivityResult(requestCode, resultCode, data);  
    }    
    
    public void GetDz()
    {
        new Thread() {
            public void run() {
               try
               {
                   // Flags are reset before the request, so a SelDz call made during a reload is
                   // put off instead of showing old data.
                   bGetDz=false;
                   nDzCount=0;
                   // Addresses are filtered by the plot and login codes held by the application.
                   String strUrl = myApp.getServerIp()+ "/shdzAction!MobileList.action?plotbh="+myApp.getPlotBh()+"&loginbh="+myApp.getLoginBh();
                   HttpGet request = new HttpGet(strUrl);
                   HttpClient httpClient = new DefaultHttpClient();               
                   HttpResponse response = httpClient.execute(request);
       	           
       	           String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");            	
       	           httpClient.getConnectionManager().shutdown();
       	           JSONArray jsonarray=new JSONArray(strResult); 
       	           
       	           // All 100 slots are blanked first, so rows from a longer earlier list cannot
       	           // linger past the new count.
       	           for (int j = 0; j < 100; j++) {
       	        	   strXmList[j][0]="";
                	   strXmList[j][1]="";
                	   strXmList[j][2]="";   
                	   strXmListView[j]="";
       	           }                   
       	           // nDzCount is set before the rows are filled. If parsing fails partway, bGetDz
       	           // stays false, so the partly filled arrays are never shown.
       	           nDzCount=jsonarray.length();
       	           for (int i = 0; i < jsonarray.length(); i++) {
   	                   JSONObject jsonobject=jsonarray.getJSONObject(i);
   	                   strXmList[i][0]=jsonobject.getString("name").trim();
   	                   strXmList[i][1]=jsonobject.getString("address").trim();
   	                   strXmList[i][2]=jsonobject.getString("phone").trim(); 
   	                   // Display text is three lines, name, phone and address, joined by CRLF.
   	                   strXmListView[i]="姓名:" + jsonobject.getString("name").trim() + "\r\n手机:"+jsonobject.getString("phone").trim() + "\r\n地址:" + jsonobject.getString("address").trim();
       	           }    
       	           bGetDz=true;
       	           // Sent only after a full parse. On failure no message is sent, so a pending
       	           // deferral keeps bWaitShowSelDzDialog set and later SelDz calls do nothing.
       	           mHandler.sendEmptyMessage(1);
               } catch (Exception e) {
                    e.printStackTrace();
               }           
            }
        }.start();             
    }        
}
