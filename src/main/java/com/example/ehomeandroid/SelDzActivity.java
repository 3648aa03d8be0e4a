/*
 * Shows a list of delivery addresses loaded from the server and lets the user pick one to return,
 * or add, edit or delete entries. ListZl's worker thread parses JSON into listItemPage and posts
 * message 1. The handler then copies those rows into listItem, the list the adapter draws. The
 * chosen row is held both as each row map's "xz" flag ("1" is chosen) and as nCurrentRow, which
 * Edit, Delete and onActivityResult read; -1 means none. Worker threads report only through
 * mHandler messages 1 to 5, so listItem is changed on the UI thread.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelDzActivity extends Activity implements XListView.IXListViewListener{  
	/**
	 * Pull refresh and pull load are both switched off in onCreate, so the single ListZl call
	 * there is what fills this list.
	 */
	XListView listViewZl;
	/**
	 * Rows on screen, each a map with id, title, address, name, phone and xz. MyAdapter reads this
	 * field directly for count and items, so it must be changed in place, never reassigned.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Staging list that the worker thread fills. It reaches listItem only on message 1, so the
	 * adapter never sees a half-parsed result.
	 */
	ArrayList<HashMap<String, Object>> listItemPage = new ArrayList<HashMap<String, Object>>();
	MyAdapter listItemAdapter;
    /**
     * Built in onCreate on the UI thread, so every handleMessage branch runs there and may touch
     * views and listItem.
     */
    private Handler mHandler;    

	TextView textTitle;
	PopupWindow popupWindow; 
	/**
	 * Index into listItem of the chosen row, or -1 when none is chosen; click listeners, getView,
	 * handler case 3 and buttonOk all write it.
	 */
	int nCurrentRow;
	MyApplication myApp;
	Dialog waitDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seldz);  

		TextView _title = (TextView) findViewById(R.id.textTitle);	
		_title.setText("选择收货地址");
		
		myApp = (MyApplication) getApplication(); //初始化全局变量 	

		//获取JAVA传过来的参数   
		Intent intent=getIntent();  
		Bundle bd=intent.getExtras();  
		
		// SimpleAdapter binds only "title" and "address" to the two TextViews; the radio button is
		// set by hand in MyAdapter.getView from "xz".
		listItemAdapter = new MyAdapter(SelDzActivity.this,listItem,//数据源   
		        R.layout.itemshdz ,											//ListItem的XML布局实现
				new String[] {"title","address"},   												//动态数组与ImageItem对应的子项          
				new int[ ] {R.id.textViewItemTitle,R.id.textViewItemAddress}  						//ListItem的XML文件里面的两个TextView ID
				);  
		
		// Nothing is chosen until a row is clicked or drawn with xz "1".
		nCurrentRow = -1;
		
		mHandler = new Handler() {    
			@Override    
			public void handleMessage(Message msg) {    
				// Message codes: 1 list loaded, 2 load failed, 3 row deleted (obj is the row), 4
				// edited row needs redraw, 5 delete failed.
				switch (msg.what)  
				{                                                          
				case 1:  //获值 
					// Contents are swapped in place because the adapter holds this same list
					// object.
					listItem.clear(); 				        	     		        
			        listItem.addAll(listItemPage); 
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();	
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());         
					break;      
				case 2:	
					Toast.makeText(SelDzActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					// Both indicators are stopped because the failure message does not say which
					// load was running.
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;    
					
				case 3: //删除成功
					// Removes the row that delete() captured when Delete was tapped, wherever it
					// sits in the list now.
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					// Removal shifts the indexes of later rows, so the old index is no longer
					// valid; selection is reset to none.
					nCurrentRow = -1;
					break; 
					
				case 4: //刷新
					listItemAdapter.notifyDataSetChanged();
					break;   
					
				case 5: //删除失败
					Toast.makeText(SelDzActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					break;   
					
				}    
				super.handleMessage(msg);    
			}            
		};    
	    
		//显示功能Popup	
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(final View v) {
				// Any menu still open is closed first, so only one popup exists at a time.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				
			    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics); 	
			    // Density turns dp sizes into pixels. With density 2.0 the popup is 220 by 290
			    // pixels and sits 14 pixels below the button.
			    float nHeight = localDisplayMetrics.density;				
		
				View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenushdz, null, false);
				popupWindow = new PopupWindow(popupWindow_view,(int)(110*nHeight),(int)(145*nHeight), true);
				// The popup is given a background so that touches outside it and the back key can
				// close it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v, 0,(int)(7*nHeight));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				
				LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();              
						// Add opens the editor with every field empty. Request code 101 tells
						// onActivityResult that a new address came back.
						bundle.putString("RecId", "");
						bundle.putString("RecName", "");
						bundle.putString("RecPhone", "");
						bundle.putString("RecAddress", "");
						intent.putExtras(bundle);		
						intent.setClass(SelDzActivity.this, SetShdzActivity.class);           
						startActivityForResult(intent, 101);
					}
				});		
				
				LinearLayout menuButtonEdit = (LinearLayout) popupWindow_view.findViewById(R.id.menuEdit);
				menuButtonEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						// Edit needs a chosen row, because its fields fill the editor.
						if(nCurrentRow == -1)
					    {
							new XksoftAlertDialog(SelDzActivity.this).builder()      
					    	         .setTitle("提示") 
					    	         .setMsg("请先选择项目")
					    	         .setPositiveButton("确定", null).show();
					    }
					    else
					    {	
							Intent intent = new Intent();
							Bundle bundle = new Bundle();              
							// Request code 102 makes onActivityResult write the editor's result
							// back into row nCurrentRow, so that index must not change while the
							// editor is open.
							bundle.putString("RecId", listItem.get(nCurrentRow).get("id").toString());
							bundle.putString("RecName", listItem.get(nCurrentRow).get("name").toString());
							bundle.putString("RecPhone", listItem.get(nCurrentRow).get("phone").toString());
							bundle.putString("RecAddress", listItem.get(nCurrentRow).get("address").toString());
							intent.putExtras(bundle);
							intent.setClass(SelDzActivity.this, SetShdzActivity.class);           
							startActivityForResult(intent, 102);
					    }
					}
				});		
				
				LinearLayout menuButtonDel = (LinearLayout) popupWindow_view.findViewById(R.id.menuDel);
				menuButtonDel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						if(nCurrentRow == -1)
					    {
							new XksoftAlertDialog(SelDzActivity.this).builder()      
					    	         .setTitle("提示") 
					    	         .setMsg("请先选择项目")
					    	         .setPositiveButton("确定", null).show();
					    }
					    else
					    {	
					    	// delete reads nCurrentRow at once, so it is called only after the -1
					    	// check above.
					    	delete();
					    }
					}
				});	
			}					
		});
		
		//关闭	
        Button buttonClose = (Button)findViewById(R.id.buttonCancel); 
        buttonClose.setOnClickListener(new View.OnClickListener() {          
            @Override  
            public void onClick(View v) {                 
            	finish();
            }  
        });   
        
        //选择
        Button buttonOk = (Button)findViewById(R.id.buttonOk); 
        buttonOk.setOnClickListener(new View.OnClickListener() {          
            @Override  
            public void onClick(View v) {    
            	// The loop scans every row for xz "1" and leaves nCurrentRow on the last match.
            	// The click listeners clear all other rows first, so at most one row normally
            	// matches.
            	boolean bSel = false;
            	for(int i = 0;i < listItem.size();i++)
            	{
            		if(listItem.get(i).get("xz").toString().equals("1"))
            		{
            			bSel = true;
            			nCurrentRow = i;
            		}
            	}
            	
            	if(bSel)
            	{
	            	String strName = listItem.get(nCurrentRow).get("name").toString();
	            	String strPhone = listItem.get(nCurrentRow).get("phone").toString();
	            	String strAddress = listItem.get(nCurrentRow).get("address").toString();
	            	
	            	Intent data = new Intent();            
	        		data.putExtra("Name", strName); 
	        		data.putExtra("Phone", strPhone); 
	        		data.putExtra("Address", strAddress); 
	        		// The caller receives the chosen row's Name, Phone and Address as extras, and
	        		// this screen closes.
	        		setResult(RESULT_OK, data);            		
	        		SelDzActivity.this.finish();
            	}
            	else
            	{
		            // No row carries xz "1", so nothing is returned and the screen stays open.
		            new AlertDialog.Builder(SelDzActivity.this).setTitle("提示") 
					.setIcon(android.R.drawable.ic_dialog_info)                
					.setMessage("请先选择项目")
					.setPositiveButton("确定", null).create().show(); 
            	}
            }  
        });          
        
        //初始化列表
		 listViewZl =(XListView)findViewById(R.id.listViewZl); 
		 // With both pull gestures off, onRefresh and onLoadMore are never needed and stay empty.
		 listViewZl.setPullLoadEnable(false);
		 listViewZl.setPullRefreshEnable(false);
		 listViewZl.setXListViewListener(SelDzActivity.this);  
		 listViewZl.setAdapter(listItemAdapter);
		 listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
	            @Override    
	            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {   
	                // Row selection is handled by the row views' own listeners; this listener only
	                // logs a position past the end of the list.
	                if(arg2-1 >= listItem.size()) 
	                {
	                	System.out.println("found index>size error");    
	                }
	            }    
          });	
		 
    	 // First load runs as soon as the views and handler exist, since message 1 needs
    	 // listViewZl.
    	 ListZl();	    
	}  
	
	public void ListZl()
	{
		// The network call runs off the UI thread, and results come back only through mHandler.
		new Thread() {  
			public void run() {   					
				try{
					//GET
					String baseUrl = myApp.getServerIp() + "/shdzAction!MobileList.action?plotbh=" + myApp.getPlotBh() +"&loginbh=" + myApp.getLoginBh();
					HttpGet httpGet = new HttpGet(baseUrl); 
					HttpClient httpClient = new DefaultHttpClient();					
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					// Connections are released once the body has been read into the string.
					httpClient.getConnectionManager().shutdown();
					// The body must be a JSON array of objects with an integer id and string name,
					// phone and address. A missing key or non-JSON body throws, and the catch
					// posts message 2.
					JSONArray jsonArray = new JSONArray(resultString);
					
					// This is cleared on the worker thread; the rows on screen stay untouched
					// until message 1 copies the new ones over.
					listItemPage.clear();	
					for (int i = 0; i < jsonArray.length(); i++) { 
						JSONObject jsonobject = jsonArray.getJSONObject(i); 
						String strId = Integer.toString(jsonobject.getInt("id"));
						// The title joins name and phone with four spaces, for example "A" and
						// "123" give "A    123". onActivityResult rebuilds it in the same format.
						String strTitle = jsonobject.getString("name") + "    " + jsonobject.getString("phone");

						HashMap<String, Object> map = new HashMap<String, Object>();    //加载到循环列表			
						map.put("id",strId);			
						map.put("title",strTitle);	
						map.put("address", jsonobject.getString("address"));	
						
						map.put("name", jsonobject.getString("name"));	
						map.put("phone", jsonobject.getString("phone"));	
						// Every loaded row starts unselected, so a reload clears any earlier
						// choice.
						map.put("xz","0");		
						listItemPage.add(map);     
					}
	 				
					// Message 1 follows a full parse; a failure at any step posts message 2
					// instead.
					mHandler.sendEmptyMessage(1);  					
				}
				catch (Exception e) 
				{   
					e.printStackTrace();  
					mHandler.sendEmptyMessage(2);  
				}   
			}  
		}.start(); 
	}	
		    
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        // Inflate the menu; this adds items to the action bar if it is present.  
        getMenuInflater().inflate(R.menu.main, menu);  
        return true;  
    }  
	
	/**
	 * Pull refresh is disabled in onCreate, so nothing calls for this.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Pull load is disabled in onCreate, so nothing calls for this.
	 */
	@Override
	public void onLoadMore() {
	}
	
	//选择地址
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		if(resultCode==RESULT_OK)
		{
			// A newly added address is passed straight through to this screen's caller as its
			// result, and this screen closes without reloading the list.
			if(requestCode==101)
			{
				setResult(RESULT_OK, data);            		
        		SelDzActivity.this.finish();								
			}
			else if(requestCode==102)
			{
				String strName;
				String strPhone;
				String strAddress;
            	
            	// This expects the editor to return Name, Phone and Address extras, the same keys
            	// buttonOk sends back.
            	Bundle b = data.getExtras(); //data为B中回传的Intent
            	strName = b.getString("Name"); 
            	strPhone = b.getString("Phone"); 
            	strAddress = b.getString("Address"); 
            	
            	// The row is updated in place at nCurrentRow, the index Edit used to fill the
            	// editor.
            	listItem.get(nCurrentRow).put("name", strName); //姓名
            	listItem.get(nCurrentRow).put("address", strAddress); //地址
            	listItem.get(nCurrentRow).put("phone", strPhone); //电话
            	listItem.get(nCurrentRow).put("title", strName + "    " + strPhone); //标题
            	// Message 4 only redraws; no request goes to the server from here.
            	mHandler.sendEmptyMessage(4);    
			}					
		}		
		super.onActivityResult(requestCode, resultCode, data);    
	}	
	
	/**
	 * This returns a file Uri for filename cached under the external storage folder and downloads
	 * from url only when no cached copy exists. It returns null on a malformed URL, an I/O failure
	 * or unmounted storage.
	 */
	public Uri returnBitMap(String url,String filename) {
		Uri uri;
		String strDir;		
		
		strDir = Environment.getExternalStorageDirectory().getPath();  
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File mars_file = new File(strDir + "/wuyequan/adtffj");
			//如果文件夹不存在则创建    
			if  (!mars_file.exists()  && !mars_file .isDirectory()) 
			{       
				mars_file .mkdirs();    
			}  
			
			File file = new File(strDir + "/wuyequan/adtffj/"+ filename);
			if(file.exists())
			{
				uri = Uri.fromFile(file);
			}
			else
			{				
				URL myFileUrl = null;  
		        try {  
		            myFileUrl = new URL(url);  
		        } 
		        catch (MalformedURLException e) {  
		            e.printStackTrace();  
		            return null;
		        }
		        
		        try 
		        {    	                 
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
		            // Connection setup gives up after 5000 ms and then throws an IOException,
		            // which sets uri to null.
		            conn.setConnectTimeout(5000); 
		            conn.setDoInput(true);   
		            conn.connect();   
	                // The download goes to a "tmp"-prefixed file first, so a cut-off transfer
	                // never sits under the final name that the exists() check above treats as
	                // cached.
	                File filetmp = new File(strDir + "/wuyequan/adtffj/tmp"+ filename);
	                /** 建立一个新的文件 */     
	                InputStream is = conn.getInputStream(); 
	                FileOutputStream fos = null;
	                try {
	                    fos = new FileOutputStream(filetmp); 
	                    byte[] buffer = new byte[1024];    
	                    int len;    
	                    while( (len = is.read(buffer)) != -1)  
	                    {    
	                         fos.write(buffer, 0, len);     
	                    }    
	                } finally {
	                    // Nested finally blocks close the output stream even if closing the input
	                    // stream throws.
	                    try {
	                        is.close(); 
	                    } finally {
	                        if (fos != null) fos.close();
	                    }
	                }
	                // The finished download takes its final name only after both streams are
	                // closed.
	                filetmp.renameTo(file);
	                
	                uri = Uri.fromFile(file);
	            } catch (IOException e)
	            {// 当文件 不存在时，或者读取失败时，会报此错误  
	                e.printStackTrace();
	                uri = null;
	            }  
			}
			
		}
		else
		{
			Toast.makeText(SelDzActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
			uri = null;
		}
		
		return uri;         
	}
	
	/**
	 * getCount and getItem read the outer listItem, the same list given to the constructor, so the
	 * row count follows changes made in place.
	 */
	public class MyAdapter extends SimpleAdapter { 
		public MyAdapter(Context context, List<? extends Map<String, ?>> data,  
	            int resource, String[] from, int[] to) {  
	        super(context, data, resource, from, to);  
	    }  
		
		 public int getCount() {  
			 return listItem.size(); 
		 }  
				            
		 public Object getItem(int position) {  
			 return listItem.get(position);  
		 }  
		            
	    public long getItemId(int position) {  
	        // The position doubles as the id; rows have no stable id apart from their "id" value.
	        return position;  
	    } 
	    
	    public View getView(int position, View convertView,  
	            ViewGroup parent) {		    	
	    	// The parent class fills title and address; only the radio button and the click
	    	// handlers are added here.
	    	View view = super.getView(position, convertView, parent);  
	    	
	    	RadioButton radioXz;	
	    	radioXz=(RadioButton)view.findViewById(R.id.radioXz); 
	    	// Row views are recycled, so the tag is reset to the current position on every bind,
	    	// and clicks read it rather than a captured index.
	    	radioXz.setTag((Integer)position);
	    	radioXz.setOnClickListener(new View.OnClickListener() {          
                @Override  
                public void onClick(View v) {  
                	// Clicking a row's radio or its body behaves the same. Every row is cleared,
                	// then the clicked row's old state is toggled, so clicking a selected row
                	// deselects it, which leaves nCurrentRow at -1 (none chosen).
                	nCurrentRow = Integer.parseInt(v.getTag().toString());
            		String strXz = listItem.get(nCurrentRow).get("xz").toString();
            		for(int i = 0;i < listItem.size();i++)
            		{
            			listItem.get(i).put("xz", "0");
            		}
            		if(strXz.equals("0"))
            		{
            			listItem.get(nCurrentRow).put("xz", "1");
            		}
            		else
            		{
            			listItem.get(nCurrentRow).put("xz", "0");
            			nCurrentRow = -1;
            		}
                	listItemAdapter.notifyDataSetChanged();
                } 
            });    
	    	    
	    	LinearLayout layoutShdz=(LinearLayout)view.findViewById(R.id.layoutShdz); 
	    	layoutShdz.setTag((Integer)position);
			// Clicking the row body has the same effect as clicking the radio button.
			layoutShdz.setOnClickListener(new View.OnClickListener() {          
                @Override  
                public void onClick(View v) {  
                	nCurrentRow = Integer.parseInt(v.getTag().toString());
            		String strXz = listItem.get(nCurrentRow).get("xz").toString();
            		for(int i = 0;i < listItem.size();i++)
            		{
            			listItem.get(i).put("xz", "0");
            		}
            		if(strXz.equals("0"))
            		{
            			listItem.get(nCurrentRow).put("xz", "1");
            		}
            		else
            		{
            			listItem.get(nCurrentRow).put("xz", "0");
            			nCurrentRow = -1;
            		}
                	listItemAdapter.notifyDataSetChanged();
                } 
            });    
	    	
	    	// The radio shows xz. A row drawn as chosen also sets nCurrentRow, so redraws keep the
	    	// index in step with the flag.
	    	String strXz = listItem.get(position).get("xz").toString();
	    	if(strXz.equals("0"))
	    	{
	    		radioXz.setChecked(false);
	    	}
	    	else
	    	{
	    		radioXz.setChecked(true);	 
	    		nCurrentRow = position;
	    	}
	    		    	
	        return view;  
	    }  		
	}
	
	/**
	 * Precondition: nCurrentRow must be a valid index; both the popup's Delete check and the
	 * handler rely on this.
	 */
	public void delete()
	{
		// Holding the map itself lets handler case 3 remove it by identity even if indexes shift
		// before the reply.
		final HashMap<String, Object> row = listItem.get(nCurrentRow);
		new Thread() {  
			public void run() {   					
				try{
					// The row is captured when Delete was tapped, not when the thread runs.
					String strId = row.get("id").toString();
					
					//GET
					String baseUrl = myApp.getServerIp() + "/shdzAction!MobileDelete.action?id=" + strId;
					HttpGet httpGet = new HttpGet(baseUrl); 
					HttpClient httpClient = new DefaultHttpClient();					
					// The response is not checked. Message 3 follows any call that does not throw.
					// An exception sends message 5 and leaves the row in place.
					httpClient.execute(httpGet);			
					httpClient.getConnectionManager().shutdown();
					
					mHandler.obtainMessage(3, row).sendToTarget();  							
				}
				catch (Exception e) 
				{   
					e.printStackTrace(); 
					mHandler.sendEmptyMessage(5);  
				}   
			}  
		}.start(); 
	}
}
