/*
 * Shows a shopping page with a rotating ad banner above a grid of category buttons, both filled
 * from server JSON that background threads fetch. GetAd fills strAd and strFlashAd, then posts
 * message 2, which starts a Timer whose task posts message 1 every 3 s. On each message 1,
 * DisplayAd moves to the next ad and downloads its image off the UI thread, sending the cached
 * file Uri back in message 4. GetZgjrb fills strQxList and caches the icons, and message 7 then
 * lets SetMenu build rows of three buttons. Clicking the banner calls payGold, then opens the ad's
 * link, a seller page or a large image. The worker threads change views only by posting to
 * mHandler.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZgjMainActivity extends Activity {
	MyApplication myApp;
	LinearLayout layoutMain;
	TextView textRb;
	/**
	 * Holds the file Uri string of the last banner set by message 4 or the large image sent by
	 * message 9; onCreate starts it empty.
	 */
	String strImageURI;
	
	/**
	 * Created on the main thread in onCreate, so each message that a worker thread or the timer
	 * posts is handled on the UI thread, where views may be changed.
	 */
	private Handler mHandler;
    /**
     * Created once in onCreate but not scheduled until message 2 arrives; onDestroy cancels it and
     * sets it to null.
     */
    private Timer mTimerAd;
    /**
     * Only posts message 1, so all rotation work runs in DisplayAd on the UI thread rather than on
     * the timer thread.
     */
    private TimerTask mTimerTaskAd;
 
    ImageView imageViewAd;
    /**
     * The 1-based position in strFlashAd of the banner being shown, 0 before the first one; with
     * no server ads it only toggles between 0 and 1 to pick one of two bundled drawables.
     */
    int nFlashAdCur;
    /**
     * Number of strFlashAd rows that GetAd filled for the current group; 0 means DisplayAd uses
     * bundled drawables and banner clicks do nothing.
     */
    int nFlashAdMax;
    /**
     * Set by the payGold thread from the server reply and read by message 8 when it builds the
     * reward toast.
     */
    int nPayGold;
    /**
     * Taken from the GroupBh extra; "1" to "5" select which two ad codes go into the banner and
     * which drawables are the fallback.
     */
    String strGroupBh;
    
    /**
     * At most one pop-up exists at a time, because the right button dismisses the old one before
     * it creates another.
     */
    PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgjmain);
		
		strImageURI = "";
		
		myApp = (MyApplication)getApplication();

        Bundle bundleInfo = getIntent().getExtras();
        // The starting intent must carry extras with GroupBh, since GetAd and DisplayAd call
        // equals on strGroupBh.
        strGroupBh = bundleInfo.getString("GroupBh");
        
		TextView textViewTitle = (TextView) findViewById(R.id.textTitle);
		textViewTitle.setText("宅 购 街");
		
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		textRb = (TextView) findViewById(R.id.textViewRb);
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		int densityDpi = dm.densityDpi;   
 
	    imageViewAd = (ImageView)findViewById(R.id.imageViewAd);

        // Message codes: 1 rotates the banner, 2 starts the timer, 3 reports that the ad fetch
        // failed, 4 shows a downloaded banner, 7 builds the grid, 8 shows the gold reward, 9 opens
        // the large image.
        mHandler = new Handler(){  
            public void handleMessage(Message msg){  
                switch(msg.what){  
                case 1:  
                	DisplayAd();
                    break;
                case 2:
                	// This starts the rotation at once and then every 3000 ms. A TimerTask can be
                	// scheduled only once, so message 2 must arrive only once per task. A reply after
                	// onDestroy finds no timer and starts none.
                	if (mTimerAd != null)
                		mTimerAd.schedule(mTimerTaskAd, 0, 3000);
                	break;
                case 3:
            		Toast.makeText(ZgjMainActivity.this, "获取广告失败!", Toast.LENGTH_LONG).show();
                    break;
                case 4:    
                	// Senders post message 4 only with a non-null Uri, so a failed download leaves
                	// the previous banner in place.
                	if (msg.obj != null) {
                		strImageURI = msg.obj.toString();
	            		imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));
                	}
                	break;
                case 7:
                	SetMenu();
                    break;
                case 8:
                	// Builds a custom toast from the ehometoast layout, with the gold icon and the
                	// amount stored in nPayGold.
                	Toast toast = new Toast(getApplicationContext());
            		LayoutInflater inflater = ZgjMainActivity.this.getLayoutInflater();
            		View layout = inflater.inflate(R.layout.ehometoast, null);
            		ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
            		image.setImageResource(R.drawable.gold);
            		TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
            		txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
            		toast.setDuration(Toast.LENGTH_SHORT);
            		toast.setView(layout);
            		toast.show();
                	break;
                case 9:
                	// Message 9 carries the Uri of the cached large image, which BrowPhotoActivity
                	// receives under the key ImageURI.
                	strImageURI = msg.obj.toString();
                	Intent intent = new Intent();
            		Bundle bundleInfo = new Bundle();
            		bundleInfo.putString("ImageURI",strImageURI);
            		intent.putExtras(bundleInfo);
            		intent.setClass(ZgjMainActivity.this,BrowPhotoActivity.class);
                	ZgjMainActivity.this.startActivity(intent);
                    break;
                }  
                super.handleMessage(msg);  
            }  
        };
        
        // Not started here: if GetAd fails it posts only message 3, so the timer never runs and
        // the banner keeps the image from the layout.
        mTimerAd = new Timer();
        mTimerTaskAd = new TimerTask() {  
            @Override
            public void run() {  
                mHandler.sendEmptyMessage(1);  
            }  
        };
 
        // Starting at 0 lets the first DisplayAd call move to row 1, or show the first fallback
        // drawable.
        nFlashAdCur = 0;

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {  
            	finish();
            }  
        });
		
		textRb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label's own text is the search mode; the search button reads it back to
				// choose the target activity.
				textRb.setText(textRb.getText().toString().equals("商家") ? "商品" : "商家");
			}
		});	
		
		Button buttonFind = (Button) findViewById(R.id.buttonFind);
		buttonFind.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	EditText editFind = (EditText) findViewById(R.id.editTextFind);
            	String strFind = editFind.getText().toString();
            	// Only an exactly empty string is rejected; text made of spaces is passed on as
            	// the search term.
            	if (strFind.equals("")) {
            		new XksoftAlertDialog(ZgjMainActivity.this).builder()
    				.setTitle("提  示")
    				.setMsg("查询条件不能为空!")
    				.setPositiveButton("确  定", null).show();
            	} else {
            		// Seller mode opens ZgjsellerActivity with GroupBh "0" and empty ad fields;
            		// the other mode opens SailwzActivity with empty SellerBh and Wzrb and the
            		// text in Find.
            		if (ZgjMainActivity.this.textRb.getText().toString().equals("商家")) {
            			Intent intent = new Intent();
                		Bundle bundleInfo = new Bundle();
                		bundleInfo.putString("Ad_Fj","");
                		bundleInfo.putString("Ad_Url","");
                		bundleInfo.putString("Ad_Dgbh","");
                		bundleInfo.putString("Ad_Fjbig","");
                		bundleInfo.putString("GroupBh","0");
                		bundleInfo.putString("GroupMc","商家搜索");
                		bundleInfo.putString("Find",strFind);
                		intent.putExtras(bundleInfo);
                		intent.setClass(ZgjMainActivity.this,ZgjsellerActivity.class);
                    	ZgjMainActivity.this.startActivity(intent);				
            		} else {
            			Intent intent = new Intent();
                		Bundle bundleInfo = new Bundle();
                		bundleInfo.putString("Ad_Fj","");
                		bundleInfo.putString("Ad_Url","");
                		bundleInfo.putString("Ad_Dgbh","");
                		bundleInfo.putString("Ad_Fjbig","");
                		bundleInfo.putString("SellerBh","");
                		bundleInfo.putString("Wzrb","");
                		bundleInfo.putString("Find",strFind);
                    	intent.putExtras(bundleInfo);
                    	intent.setClass(ZgjMainActivity.this,SailwzActivity.class);
                        ZgjMainActivity.this.startActivity(intent);
            		}	
            	}
            }  
        });
		
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new OnClickListener(){
			public void onClick(final View v) { 
				
				// Dismisses any pop-up still open before a new one is made, so repeated taps never
				// stack windows.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				
				final View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenuzgjmain, null, false);
				// Sizes are in dp, scaled by density; at density 2.0 the pop-up is 260 by 190 px
				// and sits 14 px below the button.
				popupWindow = new PopupWindow(popupWindow_view,  (int)(130 * scale), (int)(95 * scale), true);
				// A background drawable is set because, on older platform versions, a PopupWindow
				// without one ignores outside touches and the back key.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());				
				popupWindow.showAsDropDown(v, 0, (int)(7 * scale));  
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				
				
				LinearLayout menuButtonCart = (LinearLayout) popupWindow_view.findViewById(R.id.menuCart);
				menuButtonCart.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {  	
						// Each menu item dismisses the pop-up before it starts its activity; the
						// empty Bundle carries no extras.
						popupWindow.dismiss();
						Intent intent = new Intent();
						Bundle bundleInfo = new Bundle();
						intent.putExtras(bundleInfo);
						intent.setClass(ZgjMainActivity.this,CartActivity.class);
				    	ZgjMainActivity.this.startActivity(intent);
					}  
				});		
				
				LinearLayout menuButtonOrder = (LinearLayout) popupWindow_view.findViewById(R.id.menuOrder);
				menuButtonOrder.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {  
						popupWindow.dismiss();
						Intent intent = new Intent();
						Bundle bundleInfo = new Bundle();
						intent.putExtras(bundleInfo);
						intent.setClass(ZgjMainActivity.this,XsdgActivity.class);
				    	ZgjMainActivity.this.startActivity(intent);
					}  
				});		
				
			}  
	    });

        // Returns at once because the work runs on its own thread; the banner listener below reads
        // the tables that thread fills.
        GetAd();    
        
        imageViewAd.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	// Only server ads react to clicks; nFlashAdCur - 1 turns the 1-based position into
            	// the strFlashAd row now shown.
            	if (nFlashAdMax >= 1) {
            		payGold();
            		// With no url in column 2 the large image is opened, but only when column 4 is
            		// not empty; the download name is "big" followed by the small file name in
            		// column 1.
            		if (strFlashAd[nFlashAdCur - 1][2].equals("")) {
            			if (!strFlashAd[nFlashAdCur - 1][4].equals("")) {  
            				// Downloads off the UI thread; message 9 opens the viewer only when a
            				// Uri came back, so a failed download does nothing visible.
            				new Thread(){  
         	        	        public void run(){  
         	        	            Message msg = new Message();  
         	        	            msg.what = 9;  
         	    					String strImageUrlLeft = myApp.getServerIp() + "/adtffj/big" + strFlashAd[nFlashAdCur - 1][1];  
         	    					msg.obj = returnBitMap(strImageUrlLeft,"big" + strFlashAd[nFlashAdCur - 1][1]);  
         	    					if (msg.obj != null) {
         	    						mHandler.sendMessage(msg); 
         	    					}			
         	        	        }  
         	        	    }.start();
            			}
            		} else {
            			String strAd_Url = strFlashAd[nFlashAdCur - 1][2];
            	    	if (strAd_Url.length() >= 4 && strAd_Url.toUpperCase().substring(0, 4).equals("HTTP")) {	
            	    		Intent intent = new Intent();        
            	    		intent.setData(Uri.parse(strAd_Url));       
            	    		intent.setAction(Intent.ACTION_VIEW);       
            	    		startActivity(intent); 	    		
            	    	} else {
            	    		Intent intent = new Intent();
                    		Bundle bundleInfo = new Bundle();
                    		bundleInfo.putString("SellerBh", strAd_Url);
                    		bundleInfo.putString("Wzrb","");
                    		bundleInfo.putString("Find","");
                        	intent.putExtras(bundleInfo);
                        	intent.setClass(ZgjMainActivity.this,SailwzActivity.class);
                            ZgjMainActivity.this.startActivity(intent);
            	    	}	
            		}    		
            	}
            }  
        });        
        
        // Runs on its own thread, independently of GetAd, so the grid can appear before the ad
        // table is filled; until then GetMkAd gives empty ad fields.
        GetZgjrb();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the timer thread, so no further message 1 is posted after the activity
		// is gone.
		mTimerAd.cancel();
		mTimerAd = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * False while GetAd's thread runs and after a failed fetch; it turns true only after a full
	 * parse, and GetMkAd reads strAd only then.
	 */
	boolean bGetAd = false;
    /**
     * Category rows: column 0 stays empty, 1 is mc (the label), 2 is vsh, 3 is the cached icon Uri
     * string and 4 is adbh; an empty column 1 marks the end.
     */
    String[][] strQxList = new String[100][5];
    /**
     * All ads from the server in reply order, with columns adbh, fj, url, bh and fjbig; an empty
     * column 0 marks the end for GetMkAd.
     */
    String[][] strAd = new String[100][5];
    /**
     * Same columns as strAd, but holds only the banner ads for the current group, in reply order;
     * nFlashAdMax counts the filled rows.
     */
    String[][] strFlashAd = new String[2][5];
	public void GetAd() { 
		new Thread(){  
    	    public void run(){  
    	    	try {
    	    		// Cleared first, so GetMkAd ignores strAd while it is being rewritten.
    	    		bGetAd = false;
                	// Each location value is URL-encoded twice with UTF-8; for example "a b"
                	// becomes "a+b", then "a%2Bb".
                	String strTmpProvince = URLEncoder.encode(myApp.getProvince(), "UTF-8");
                	strTmpProvince = URLEncoder.encode(strTmpProvince, "UTF-8");
                	String strTmpCity = URLEncoder.encode(myApp.getCity(), "UTF-8");
                	strTmpCity = URLEncoder.encode(strTmpCity, "UTF-8");
                	String strTmpArea = URLEncoder.encode(myApp.getArea(), "UTF-8");
                	strTmpArea = URLEncoder.encode(strTmpArea, "UTF-8");
                	String baseUrl = myApp.getServerIp() + "/adtfAction!MobileListAd.action?plotbh=" + myApp.getPlotBh() + "&province=" + strTmpProvince + "&city=" + strTmpCity + "&area=" + strTmpArea;
                	HttpGet httpGet = new HttpGet(baseUrl);
        		    HttpClient httpClient = new DefaultHttpClient();
        		    HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
        		    String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        		    // The body has already been read into resultString, so the connection can be
        		    // shut down before parsing.
        		    httpClient.getConnectionManager().shutdown();
        		    JSONArray jsonArray = new JSONArray(resultString);
        		    
        		    // The tables are cleared only after the reply has parsed as a JSON array, so a
        		    // failed request or a bad body leaves the previous contents.
        		    for (int k = 0;k < strAd.length;k++) {
        		    	strAd[k][0] = "";
        		    	strAd[k][1] = "";
        		    	strAd[k][2] = "";
        		    	strAd[k][3] = "";
        		    	strAd[k][4] = "";
        		    }
        		    
        		    for (int j = 0;j < strFlashAd.length;j++) {
        		    	strFlashAd[j][0] = "";
        		    	strFlashAd[j][1] = "";
        		    	strFlashAd[j][2] = "";
        		    	strFlashAd[j][3] = "";
        		    	strFlashAd[j][4] = "";
        		    }  
        		    nFlashAdMax = 0;
    				for (int i = 0; i < jsonArray.length(); i++) {
    					JSONObject jsonobject = jsonArray.getJSONObject(i);
    					
    					// getString throws if a key is missing; the catch then posts message 3 and
    					// bGetAd stays false.
    					String strAdbh = jsonobject.getString("adbh").trim();    
    					String strFj = jsonobject.getString("fj").trim();    
    					String strUrl = jsonobject.getString("url").trim();    
    					String strDgbh = jsonobject.getString("bh").trim();    
    					String strFjbig = jsonobject.getString("fjbig").trim();   
    					
    					// Row i of strAd mirrors element i of the reply array.
    					strAd[i][0] = strAdbh; 
    		    	    strAd[i][1] = strFj; 
    		    	    strAd[i][2] = strUrl; 
    		    	    strAd[i][3] = strDgbh; 
    		    	    strAd[i][4] = strFjbig;  
    		    	    
    		    	    // Each group keeps its own pair of codes, for example group "2" keeps AD05
    		    	    // and AD06 in the order received; for any other GroupBh, nFlashAdMax stays
    		    	    // 0.
    		    	    if (strGroupBh.equals("1")) {
    		    	    	if (strAdbh.equals("AD03") || strAdbh.equals("AD04")) {
    		    	    		strFlashAd[nFlashAdMax][0] = strAdbh;
	    		    	    	strFlashAd[nFlashAdMax][1] = strFj;
	            				strFlashAd[nFlashAdMax][2] = strUrl;
	            				strFlashAd[nFlashAdMax][3] = strDgbh;
	            				strFlashAd[nFlashAdMax][4] = strFjbig;
	            				nFlashAdMax++;  
    		    	    	}		    	
    		    	    } else if (strGroupBh.equals("2")) {
    		    	    	if (strAdbh.equals("AD05") || strAdbh.equals("AD06")) {
    		    	    		strFlashAd[nFlashAdMax][0] = strAdbh;
	    		    	    	strFlashAd[nFlashAdMax][1] = strFj;
	            				strFlashAd[nFlashAdMax][2] = strUrl;
	            				strFlashAd[nFlashAdMax][3] = strDgbh;
	            				strFlashAd[nFlashAdMax][4] = strFjbig;
	            				nFlashAdMax++;
    		    	    	}
    		    	    } else if (strGroupBh.equals("3")) {
    		    	    	if (strAdbh.equals("AD07") || strAdbh.equals("AD08")) {
    		    	    		strFlashAd[nFlashAdMax][0] = strAdbh;
	    		    	    	strFlashAd[nFlashAdMax][1] = strFj;
	            				strFlashAd[nFlashAdMax][2] = strUrl;
	            				strFlashAd[nFlashAdMax][3] = strDgbh;
	            				strFlashAd[nFlashAdMax][4] = strFjbig;
	            				nFlashAdMax++;
    		    	    	}	
    		    	    } else if (strGroupBh.equals("4")) {
    		    	    	if (strAdbh.equals("AD09") || strAdbh.equals("AD10")) {
    		    	    		strFlashAd[nFlashAdMax][0] = strAdbh;
	    		    	    	strFlashAd[nFlashAdMax][1] = strFj;
	            				strFlashAd[nFlashAdMax][2] = strUrl;
	            				strFlashAd[nFlashAdMax][3] = strDgbh;
	            				strFlashAd[nFlashAdMax][4] = strFjbig;
	            				nFlashAdMax++;
    		    	    	}	
    		    	    } else if (strGroupBh.equals("5")) {
    		    	    	if (strAdbh.equals("AD34") || strAdbh.equals("AD35")) {
    		    	    		strFlashAd[nFlashAdMax][0] = strAdbh;
	    		    	    	strFlashAd[nFlashAdMax][1] = strFj;
	            				strFlashAd[nFlashAdMax][2] = strUrl;
	            				strFlashAd[nFlashAdMax][3] = strDgbh;
	            				strFlashAd[nFlashAdMax][4] = strFjbig;
	            				nFlashAdMax++;
    		    	    	}	
    		    	    }
    		    	    
					}
    				// The flag is set before message 2, so once rotation starts GetMkAd can
    				// already use the table.
    				bGetAd = true;
    				mHandler.sendEmptyMessage(2);			
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether network, JSON or encoding, ends with the failure toast
					// and no timer.
					mHandler.sendEmptyMessage(3);   	        		    	
				}		
    	    }  
    	}.start();	
	}
	
    /**
     * Runs on the UI thread every 3 s; with no server ads it swaps two bundled drawables by group,
     * for example ad3 and ad4 for group "1", while nFlashAdCur toggles between 0 and 1.
     */
    public void DisplayAd() { 
    	try {
    		if (nFlashAdMax < 1) {
    			if (nFlashAdCur == 0) {
    				if (strGroupBh.equals("1")) {
    					imageViewAd.setImageResource(R.drawable.ad3);
    				} else if (strGroupBh.equals("2")) {
    					imageViewAd.setImageResource(R.drawable.ad5);
    				} else if (strGroupBh.equals("3")) {
    					imageViewAd.setImageResource(R.drawable.ad7);
    				} else if (strGroupBh.equals("4")) {
    					imageViewAd.setImageResource(R.drawable.ad9);
    				} else if (strGroupBh.equals("5")) {
    					imageViewAd.setImageResource(R.drawable.ad11);
    				}   							
					nFlashAdCur = 1;				
    			} else {
    				if (strGroupBh.equals("1")) {
    					imageViewAd.setImageResource(R.drawable.ad4);
    				} else if (strGroupBh.equals("2")) {
    					imageViewAd.setImageResource(R.drawable.ad6);
    				} else if (strGroupBh.equals("3")) {
    					imageViewAd.setImageResource(R.drawable.ad8);
    				} else if (strGroupBh.equals("4")) {
    					imageViewAd.setImageResource(R.drawable.ad10);
    				} else if (strGroupBh.equals("5")) {
    					imageViewAd.setImageResource(R.drawable.ad12);
    				}
    				nFlashAdCur = 0;	        				
    			}
    		} else {
    			// Cycles the 1-based position; with nFlashAdMax 2 the sequence is 0, 1, 2, 1, 2
    			// and so on.
    			if (nFlashAdCur < nFlashAdMax) {
    				nFlashAdCur++;
    			} else {
    				nFlashAdCur = 1;
    			}

    			if (nFlashAdMax >= 1) {
    				// The download runs on a worker thread that reads the row from nFlashAdCur
    				// when it runs; message 4 then shows the file.
    				new Thread(){  
    	    	        public void run() {  
    	    	            Message msg = new Message();  
    	    	            msg.what = 4;  
    	    				String strImageUrlLeft = myApp.getServerIp() + "/adtffj/" + strFlashAd[nFlashAdCur - 1][1];  
    	    				msg.obj = returnBitMap(strImageUrlLeft,strFlashAd[nFlashAdCur - 1][1]);  
    	    				if (msg.obj != null) {
    	    					mHandler.sendMessage(msg); 
    	    				}			
    	    	        }  
    	    	    }.start();			
    			}
    		}
    	} catch (Exception e1) {
    	}
    } 
    
	/**
	 * Serves a cached copy from wuyequan/adtffj on external storage if one exists, and otherwise
	 * downloads into a tmp-prefixed file and renames it. It returns null when storage is not
	 * mounted, when the path leaves the folder, or on an IOException. It is called from worker
	 * threads, so the missing-storage toast goes through runOnUiThread.
	 */
	@SuppressWarnings("deprecation")
	public Uri returnBitMap(String url,String filename) {
		Uri uri = null;
		File file = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		String status=Environment.getExternalStorageState();   
		if(status.equals(Environment.MEDIA_MOUNTED)) {   //判断sd卡是否存在
			File mars_file=new File(strDir+"/wuyequan/adtffj");
			if(!mars_file.exists()) {    //不存在就创建
				mars_file.mkdirs();
			}
			file = new File(strDir+"/wuyequan/adtffj/" + filename);
			// The file name comes from the server; a name such as "../x" resolves outside the
			// cache folder, so null is returned and nothing is written.
			if (!isInsideDir(mars_file, file)) {
				return null;
			}
			// A cache hit returns without contacting the server, so a changed image kept under the
			// same name is not fetched again.
			if (file.exists()) {
				uri = Uri.fromFile(file);	
				return uri;
			} else {  
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {  
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// The 5000 ms limit applies to connecting only.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();

					// The tmp name is checked separately because its path differs from the final
					// name; an unfinished download exists only under the tmp name.
					File filetmp = new File(strDir+"/wuyequan/adtffj/tmp" + filename);
					if (!isInsideDir(mars_file, filetmp)) {
						conn.disconnect();
						return null;
					}
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
					int len = 0;
					byte[] buffer = new byte[1024];
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					// The finished file gets its final name only after both streams are closed.
					filetmp.renameTo(file);
					uri = Uri.fromFile(file);
					return uri;
				} catch (IOException e) {  
					e.printStackTrace(); 
					return null;
				} finally {
					// Closes whatever the try block left open after an exception; closing a stream
					// that is already closed has no effect.
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}    
			}  
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ZgjMainActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}
	}
	
    /**
     * Copies the first strAd row whose adbh equals strBh into the four strMk fields. The search
     * stops at the first empty row, and the fields stay empty when no row matches or before GetAd
     * has succeeded.
     */
    public void GetMkAd(String strBh) {
    	strMkAdFj = "";
		strMkAdUrl = "";
		strMkAdDgbh = "";
		strMkAdFjbig = "";
		if (bGetAd) {
			for (int i = 0;i < strAd.length;i++) {
				if (strAd[i][0].equals("")) {
					break;
				}
				if (strAd[i][0].equals(strBh)) {
					strMkAdFj = strAd[i][1]; 
	    		    strMkAdUrl = strAd[i][2]; 
	    		    strMkAdDgbh = strAd[i][3]; 
	    		    strMkAdFjbig = strAd[i][4];
					return;
				}
			}
		}
	}
    
	/**
	 * Replaces strQxList with the server's category list and downloads each icon in turn on this
	 * worker thread into wuyequan/zgjrbfj. Message 7 is posted only after every row is done; on
	 * any exception the failure is only printed and no grid is built.
	 */
	private void GetZgjrb() {
		new Thread(){  
    	    public void run(){  
    	    	try {
                	String baseUrl = myApp.getServerIp() + "/zgjrbAction!MobileList.action";              	
                	HttpGet httpGet = new HttpGet(baseUrl);
        		    HttpClient httpClient = new DefaultHttpClient();
        		    HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
        		    String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        		    httpClient.getConnectionManager().shutdown();
        		        		    
        		    // The limit 100 matches the row count of strQxList; here the rows are cleared
        		    // before the reply is parsed.
        		    for (int j = 0;j < 100;j++) {
        		    	strQxList[j][0] = "";
        		    	strQxList[j][1] = "";
        		    	strQxList[j][2] = "";
        		    	strQxList[j][3] = "";
        		    	strQxList[j][4] = "";
        		    }
        		    JSONArray jsonArray = new JSONArray(resultString);
    				for (int i = 0; i < jsonArray.length(); i++) {
    					JSONObject jsonobject = jsonArray.getJSONObject(i);
    					strQxList[i][1] = jsonobject.getString("mc").trim();  
    					strQxList[i][2] = jsonobject.getString("vsh").trim(); 
    					String strFileName = jsonobject.getString("icon");
				        String strUrl = myApp.getServerIp() + "/zgjrbfj/" + strFileName;  
				        // Stores the icon's file Uri as a string; SetMenu parses it back to a path
				        // for Drawable.createFromPath.
				        strQxList[i][3] = returnBitMap(strUrl,"zgjrbfj",strFileName).toString();
				        strQxList[i][4] = jsonobject.getString("adbh").trim();
    				}
    				mHandler.sendEmptyMessage(7);
				} catch (Exception e) {
					e.printStackTrace();
				}		
    	    }  
    	}.start();		
	}
	
	/**
	 * Adds rows of three cells to layoutMain until it reaches the first empty name. With 7
	 * entries, rows are added after the 3rd and 6th; the 7th starts a row that ends with nCommP 1,
	 * so two empty cells pad it. With exactly 6 entries no extra row is made.
	 */
	private void SetMenu() {
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		int densityDpi = dm.densityDpi;  
		int screenWidthDip = (int) (screenWidth / density);  
		
		int nCommP = 0;
        LinearLayout layoutLine = null;
		for (int i = 0;i < strQxList.length;i++) {
			if (strQxList[i][1].equals("")) {
				// fill the unfinished last row with empty cells
				if (nCommP > 0) {
					for (int j = nCommP; j < 3;j++) {
						LinearLayout layoutProg = new LinearLayout(this); 
						layoutProg.setOrientation(LinearLayout.VERTICAL);   
						TableLayout.LayoutParams params = new TableLayout.LayoutParams();                
						params.weight = 1; 
						params.topMargin = (int)(8 * density);
						params.bottomMargin = (int)(8 * density);
						// Each cell takes a third of the screen width, for example 360 px on a
						// 1080 px screen, and has weight 1.
						params.width = screenWidth / 3 ; 
						layoutProg.setLayoutParams(params); 
						layoutLine.addView(layoutProg);
					}
					layoutMain.addView(layoutLine);
				}
				break;
			}
			
			if (nCommP == 0) {
        		layoutLine = new LinearLayout(this);
        	}
        	
        	LinearLayout layoutProg = new LinearLayout(this); 
			layoutProg.setOrientation(LinearLayout.VERTICAL);   
			TableLayout.LayoutParams params = new TableLayout.LayoutParams();                
			params.weight = 1; 
			params.topMargin = (int)(8 * density);
			params.bottomMargin = (int)(8 * density);
			params.width = screenWidth / 3 ; 
			layoutProg.setLayoutParams(params); 
			
			TableLayout.LayoutParams paramsImage = new TableLayout.LayoutParams(); 
			// The icon is a 58 dp square, for example 174 px at density 3.
			paramsImage.width = (int)(58 * density);
			paramsImage.height = (int)(58 * density);
			paramsImage.gravity = Gravity.CENTER_HORIZONTAL;

			Button button = new Button(this);
			button.setLayoutParams(paramsImage);	
			// createFromPath returns null when the file cannot be decoded, and then the button has
			// no background image.
			Drawable drawable = Drawable.createFromPath(Uri.parse(strQxList[i][3]).getPath());
			button.setBackgroundDrawable(drawable);
			// The row index kept in the tag lets every button share the same listener code and
			// find its own row.
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(new OnClickListener(){
	            public void onClick(View v) {  
	            	String strTag = v.getTag().toString();
	            	final int nIndex = Integer.parseInt(strTag);
	            	String strAdbh = strQxList[nIndex][4];
	            	// GetMkAd fills the strMk fields, which are read right below on the same UI
	            	// thread.
	            	GetMkAd(strAdbh);
            		Intent intent = new Intent();
            		Bundle bundleInfo = new Bundle();
            		bundleInfo.putString("Ad_Fj",strMkAdFj);
            		bundleInfo.putString("Ad_Url",strMkAdUrl);
            		bundleInfo.putString("Ad_Dgbh",strMkAdDgbh);
            		bundleInfo.putString("Ad_Fjbig",strMkAdFjbig);
            		bundleInfo.putString("Wzrb", strQxList[nIndex][1]);
            		bundleInfo.putString("Find","");
        			bundleInfo.putString("SellerBh","");
    				intent.putExtras(bundleInfo);
                	intent.setClass(ZgjMainActivity.this,SailwzActivity.class);
                    ZgjMainActivity.this.startActivity(intent);
	            }  
	        });
			layoutProg.addView(button);
			
			TextView label = new TextView(this);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setText(strQxList[i][1]);
			label.setTextColor(Color.BLACK);
			layoutProg.addView(label);
			layoutLine.addView(layoutProg);
        	
        	nCommP++;
        	if (nCommP == 3) {
        		nCommP = 0;
        		layoutMain.addView(layoutLine);
        	}
		}
	}
	
	/**
	 * Scratch values written by GetMkAd and read at once by the grid click that called it.
	 */
	String strMkAdFj;
	String strMkAdUrl;
	String strMkAdDgbh;
	String strMkAdFjbig;
	
	/**
	 * Whether a click pays depends on getAdPayGoldRb(). With "2" an ad pays only once ever, since
	 * any stored record blocks it. With "3" it pays once per date, by comparing the stored date
	 * with today. Any other value pays on every click. The record is keyed by the ad's bh field
	 * and is written before the server request, and restored if that request fails.
	 */
	public void payGold() {
		final SharedPreferences sharedPreferences = getSharedPreferences("wuyequan", Context.MODE_PRIVATE);
    	// The ad's bh column is the preference key; strPay is the date stored for it earlier, or
    	// empty when there is none.
    	final String strDgbh = strFlashAd[nFlashAdCur - 1][3];
    	final String strPay = sharedPreferences.getString(strDgbh, "");
        JspCalendar jspCalendar = new JspCalendar();
        // Dates are compared as strings, so the once-per-date rule relies on getDate returning the
        // same text all day.
        String strDate = jspCalendar.getDate();
        
        if (myApp.getAdPayGoldRb().equals("2")) {
            if (strPay.equals("")) {
            	Editor editor = sharedPreferences.edit();//获取编辑器
            	editor.putString(strDgbh, strDate);
            	editor.commit();//提交修改
            } else {
            	return;
            }
        } else if (myApp.getAdPayGoldRb().equals("3")) {
            if (strPay.equals(strDate)) {
            	return;
            } else {
            	Editor editor = sharedPreferences.edit();//获取编辑器
            	editor.putString(strDgbh, strDate);
            	editor.commit();//提交修改
            }
        } else {
        	Editor editor = sharedPreferences.edit();//获取编辑器
        	editor.putString(strDgbh, strDate);
        	editor.commit();//提交修改
        }

		// The request runs on its own thread after the record has been written, so a second click
		// before the reply is already blocked in modes "2" and "3".
		new Thread() {
			public void run() {
				try {					
					String strDgbh = strFlashAd[nFlashAdCur - 1][3];
					String baseUrl = myApp.getServerIp() + "/houseAction!MobilePayGold.action?dgbh=" + strDgbh + "&plotbh=" + myApp.getPlotBh() + "&loginbh=" + myApp.getLoginBh();              	
                	HttpGet httpGet = new HttpGet(baseUrl);
        		    HttpClient httpClient = new DefaultHttpClient();
        		    HttpResponse httpResponse;
					httpResponse = httpClient.execute(httpGet);
        		    String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        		    httpClient.getConnectionManager().shutdown();
        		    // A reply that is not an integer throws, and the catch puts back the earlier
        		    // record as for a network error.
        		    nPayGold = Integer.parseInt(resultString);
        		    // The toast appears only for a positive amount; a reply of 0 shows nothing and
        		    // keeps the new record.
        		    if (nPayGold > 0) {
        		    	mHandler.sendEmptyMessage(8);
        		    }
        			
				} catch (Exception e) {
					e.printStackTrace();
					// When strPay was empty this writes an empty string, and mode "2" treats an
					// empty value as no record, so the ad can pay again.
					sharedPreferences.edit().putString(strDgbh, strPay).commit();
				}		
			}
		}.start();
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The added separator makes a sibling with
	 * the same prefix fail: for the folder ".../adtffj", the file ".../adtffjx/a" is outside. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Works like the two-argument version but uses the folder wuyequan/dir, which GetZgjrb sets to
	 * "zgjrbfj"; only the file, not dir itself, is checked against that folder.
	 */
	@SuppressWarnings("deprecation")
	public Uri returnBitMap(String url,String dir,String filename) {
		Uri uri = null;
		File file = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		String status=Environment.getExternalStorageState();
		if(status.equals(Environment.MEDIA_MOUNTED)) {  
			File mars_file=new File(strDir+"/wuyequan/" + dir);
			if(!mars_file.exists()) {    //不存在就创建
				mars_file.mkdirs();
			}
			file = new File(strDir+"/wuyequan/" + dir + "/" + filename);
			if (!isInsideDir(mars_file, file)) {
				return null;
			}
			if (file.exists()) {
				uri = Uri.fromFile(file);	
				return uri;
			} else {  
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {  
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					File filetmp = new File(strDir+"/wuyequan/" + dir + "/tmp" + filename);
					if (!isInsideDir(mars_file, filetmp)) {
						conn.disconnect();
						return null;
					}
					is = conn.getInputStream();
					fos = new FileOutputStream(filetmp);
					int len = 0;
					byte[] buffer = new byte[1024];
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					filetmp.renameTo(file);
					uri = Uri.fromFile(file);
					return uri;
				} catch (IOException e) {  
					e.printStackTrace(); 
					return null;
				} finally {
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
				}    
			}  
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ZgjMainActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}
	}
	
}
