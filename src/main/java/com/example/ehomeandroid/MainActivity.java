package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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

public class MainActivity extends Activity {
	
	Button buttonGroup1;
	Button buttonGroup2;
	Button buttonGroup3;
	Button buttonGroup4;
	MyApplication myApp;
	private IWXAPI api;
	
	PopupWindow popupWindow; 
	
	private Handler mHandler;
	private Timer mTimerAd;
	private TimerTask mTimerTaskAd;	
	private Timer mTimerMsg;
	private TimerTask mTimerTaskMsg;	
	
    ImageButton imageButtonLogo;	
	ImageView imageViewAd;
	int nFlashAdCur;
	int nFlashAdMax;	
	String[][] strFlashAd = new String[2][5];
	boolean bGetAd = false;
	boolean bFirstMsg = true;
	
    String strMkAdFj;
    String strMkAdUrl;	
    
    String strLoginPayGold;
    String strImageURI;
    int nPayGold;
    
    int nPrevWebmsg;
    int nPrevYbtz;
    int nPrevJftz;   
    
    NotificationManager notificationManager;
    String strGroupWebmsg;
    String strGroupMail;
    String strGroupSfdg;   
    
    String strGroup1;
    String strGroup2;
    String strGroup3;
    String strGroup4;    
    
    boolean bGetMsgGroup = false;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		myApp = (MyApplication)getApplication();
		
		// The WeChat API is created and handed to myApp only when an app id is configured.
		if (myApp.getWzfAppId().isEmpty() == false) {
			api = WXAPIFactory.createWXAPI(this, myApp.getWzfAppId());
			api.registerApp(myApp.getWzfAppId());
			myApp.setWzfApi(api);
		}
		
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);  
		strMkAdFj = "";
	    strMkAdUrl = "";
		strImageURI = "";
		nPrevWebmsg = 0;
		nPrevYbtz = 0;
		nPrevJftz = 0;
		
		strGroupWebmsg = "";
		strGroupMail = "";
		strGroupSfdg = "";
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras with "LoginPayGold". SetNewFlag calls equals on
		// it, so it must not be null.
		strLoginPayGold = bundle.getString("LoginPayGold");
		
		strGroup1 = myApp.getGroup1();
		strGroup2 = myApp.getGroup2();
		strGroup3 = myApp.getGroup3();
		strGroup4 = myApp.getGroup4();
	    buttonGroup1 = (Button)findViewById(R.id.buttonGroup1); 
	    buttonGroup2 = (Button)findViewById(R.id.buttonGroup2); 
	    buttonGroup3 = (Button)findViewById(R.id.buttonGroup3); 
	    buttonGroup4 = (Button)findViewById(R.id.buttonGroup4); 
	    
	    TextView textTitle = (TextView)findViewById(R.id.textTitle); 
	    textTitle.setText(myApp.getPlotMc());
	    
	    TextView labelGroup1 = (TextView)findViewById(R.id.labelGroup1); 
	    labelGroup1.setText(strGroup1);	    
	    TextView labelGroup2 = (TextView)findViewById(R.id.labelGroup2); 
	    labelGroup2.setText(strGroup2);	
	    TextView labelGroup3 = (TextView)findViewById(R.id.labelGroup3); 
	    labelGroup3.setText(strGroup3);		    
	    TextView labelGroup4 = (TextView)findViewById(R.id.labelGroup4); 
	    labelGroup4.setText(strGroup4);	
	    
	    // GetMsgGroup is asynchronous and starts below, once mHandler exists. This SetNewFlag call runs
	    // with empty group strings, so it only counts messages. Message 7 runs it again once the groups arrive.
	    SetNewFlag();
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int nScreenWidth = dm.widthPixels;
	    int nScreenHeight = dm.heightPixels;
	    final float scale = dm.density;
	    int dmDensityDpi = dm.densityDpi;	    
	    
	    // Screen size in dp, so the layout and touch maths below work at any density. Example:
	    // 1080 px at density 3.0 gives 360 dp.
	    final int nOrgWidth = (int)(nScreenWidth  / scale);
	    final int nOrgHeight = (int)(nScreenHeight  / scale);  	    	    	    

	    imageViewAd = (ImageView)findViewById(R.id.imageViewAd);
	    
        imageButtonLogo = (ImageButton)findViewById(R.id.imageButtonLeft);
        imageButtonLogo.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        LinearLayout layoutGroup = (LinearLayout)findViewById(R.id.layoutGroup);
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)layoutGroup.getLayoutParams();
        // Centres the group block vertically. The 44, 160, 270 and 20 dp heights are taken from
        // the screen height, half the rest becomes the margin, and the result is converted back to
        // px. Example: a 640 dp screen at scale 2.0 gives (640 - 494) * 2 / 2 = 146 px. Screens
        // shorter than 494 dp give a negative margin.
        para.topMargin = (int)((nOrgHeight - 44 - 160 - 270 - 20)* scale / 2);
        layoutGroup.setLayoutParams(para);
        // Fixed touch regions (in dp) inside the group layout open the butler and door screens
        layoutGroup.setOnTouchListener(new LinearLayout.OnTouchListener() {  
            @Override  
            public boolean onTouch(View arg0, MotionEvent arg1) {                 
                // Touch coordinates are converted to dp so the hit boxes below match on every
                // density.
                int nOrgX = (int)(arg1.getX() / scale);
            	int nOrgY = (int)(arg1.getY() / scale);
                if ((nOrgX >= 100) && (nOrgX <= 170)) {
                	if ((nOrgY >= 100) && (nOrgY <= 170)) {
                	    Intent intent = new Intent() ;
                	    Bundle bundle = new Bundle(); 
                	    bundle.putString("Ad_Fj", strMkAdFj);
            	        bundle.putString("Ad_Url", strMkAdUrl);	                	     
                	    // The butler screen is opened as group "5"; the four buttons use "1" to
                	    // "4".
                	    bundle.putString("GroupBh", "5"); 
                	    intent.putExtras(bundle);         
                	    intent.setClass(MainActivity.this, ZgjMainActivity.class) ;
                	    MainActivity.this.startActivity(intent) ; 
                	}
                	else if ((nOrgY >= 200) && (nOrgY <= 270)) {                		
	                	Intent intent = new Intent() ;
	        	        intent.setClass(MainActivity.this, DoorActivity.class) ;
	        	        MainActivity.this.startActivity(intent);
                	}                	
                }
                // Returning false leaves the touch unconsumed, so the views inside the layout
                // still receive it.
                return false;  
            }  
        }); 	    
	    
	    mHandler = new Handler() {			    	
	    	@Override
			public void handleMessage(Message msg) {
	    		switch (msg.what) {	    			
		    		case 1:
		    			DisplayAd();
		    			break;
		    		case 2:
		    			// Sent only after GetAd has parsed a reply. A TimerTask can be scheduled
		    			// only once, so a second successful GetAd on the same task would throw
		    			// here. After exitApp or onDestroy the timer is gone, and the ads are not rotated.
		    			if (mTimerAd != null)
		    				mTimerAd.schedule(mTimerTaskAd, 0, 3000);
		    			break;
		    		case 3:
		    			Toast.makeText(MainActivity.this, "获取广告失败!", Toast.LENGTH_LONG).show();
		    			break;	    	
		    		case 4:
						if (msg.obj != null) {
							strImageURI = msg.obj.toString();
							imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));							
						}
						break;
		    		case 5:
						if (msg.obj != null) {							
							imageButtonLogo.setImageURI(Uri.parse(msg.obj.toString()));
						}
						break;	
		    		case 6:
		    			SetNewFlag();
		    			break;	
		    		case 7:
		    			SetNewFlag();
		    			break;
		    		case 8:
		    			Toast toast = new Toast(getApplicationContext());
		    		    View layout = MainActivity.this.getLayoutInflater().inflate(R.layout.ehometoast, null);
		    		    ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
		    		    image.setImageResource(R.drawable.gold);
		    			TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
		    			txtMsg.setText("您本次点击广告获得金币:" + Integer.toString(nPayGold) + "个");
		    			toast.setDuration(Toast.LENGTH_SHORT); 
		    			toast.setView(layout);
		    			toast.show();		    			
		    			break;	
		    		case 9:
		    			// No null check is needed because the sender posts message 9 only when the
		    			// Uri is non-null.
		    			strImageURI = msg.obj.toString();
		    			Intent intent = new Intent() ;
		    			Bundle bundle = new Bundle(); 
		    			bundle.putString("ImageURI", strImageURI);
		    			intent.putExtras(bundle);         
		    			intent.setClass(MainActivity.this, BrowPhotoActivity.class) ;
		    			MainActivity.this.startActivity(intent) ; 
		    			break;	
		    			
		    	}
		    	super.handleMessage(msg);
	    	}
	    };	  
 
		mTimerAd = new Timer();
		mTimerTaskAd = new TimerTask()
		{
			public void run() 
			{
				// The timer thread only posts a message, so DisplayAd runs on the UI thread.
				mHandler.sendEmptyMessage(1);	
			}
	    };	
	    
		mTimerMsg = new Timer();
		mTimerTaskMsg = new TimerTask()
		{
			public void run() 
			{
				checkMsg();
			}
	    };
	    // Polls for new messages every 60 s, first after a 60 s delay.
	    mTimerMsg.schedule(mTimerTaskMsg, 60 * 1000, 60 * 1000);  
	    
	    if (myApp.getLogoFj().equals("") == false) {
			new Thread() {
				public void run() {
			        Message msg = new Message();
			        msg.what = 5;    								
					String strImageFj = myApp.getServerIp() + "/plotfj/" +  myApp.getLogoFj();
					msg.obj = returnBitMap(strImageFj, myApp.getLogoFj());
					if (msg.obj != null) {
						mHandler.sendMessage(msg);
					}
				}
			}.start();
	    }
	    
        Button buttonGroup1 = (Button) findViewById(R.id.buttonGroup1);
        buttonGroup1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent() ;
        	    Bundle bundle = new Bundle(); 
        	    bundle.putString("Ad_Fj", strMkAdFj);
    	        bundle.putString("Ad_Url", strMkAdUrl);           	     
        	    bundle.putString("GroupMc", strGroup1); 
        	    bundle.putString("GroupBh", "1"); 
        	    intent.putExtras(bundle);         
        	    intent.setClass(MainActivity.this, SubMainActivity.class) ;
        	    MainActivity.this.startActivity(intent) ; 
            }
        });          			
		
        Button buttonGroup2 = (Button) findViewById(R.id.buttonGroup2);
        buttonGroup2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent() ;
        	    Bundle bundle = new Bundle(); 
        	    bundle.putString("Ad_Fj", strMkAdFj);
    	        bundle.putString("Ad_Url", strMkAdUrl);        	     
        	    bundle.putString("GroupMc", strGroup2);
        	    bundle.putString("GroupBh", "2");        	    
        	    intent.putExtras(bundle);         
        	    intent.setClass(MainActivity.this, SubMainActivity.class) ;
        	    MainActivity.this.startActivity(intent) ; 
            }
        }); 
        
        Button buttonGroup3 = (Button) findViewById(R.id.buttonGroup3);
        buttonGroup3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent() ;
        	    Bundle bundle = new Bundle(); 
        	    bundle.putString("Ad_Fj", strMkAdFj);
    	        bundle.putString("Ad_Url", strMkAdUrl);         	     
        	    bundle.putString("GroupMc", strGroup3); 
        	    bundle.putString("GroupBh", "3");         	    
        	    intent.putExtras(bundle);         
        	    intent.setClass(MainActivity.this, SubMainActivity.class) ;
        	    MainActivity.this.startActivity(intent) ; 
            }
        });            
		
        Button buttonGroup4 = (Button) findViewById(R.id.buttonGroup4);
        buttonGroup4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent() ;
        	    Bundle bundle = new Bundle(); 
        	    bundle.putString("Ad_Fj", strMkAdFj);
    	        bundle.putString("Ad_Url", strMkAdUrl);        	     
        	    bundle.putString("GroupMc", strGroup4); 
        	    bundle.putString("GroupBh", "4"); 
        	    intent.putExtras(bundle);         
        	    intent.setClass(MainActivity.this, SubMainActivity.class) ;
        	    MainActivity.this.startActivity(intent) ; 
            }
        });         
		
        ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
        buttonRight.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Dismisses any open menu first, so only one popup exists at a time.
            	if (popupWindow != null) {
            		popupWindow.dismiss();
            		popupWindow = null;
            	}
                DisplayMetrics dm = new DisplayMetrics();
                MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                final float scale = dm.density;             	
            	
    			View popupWindow_view = MainActivity.this.getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);
    			// The menu is shorter when auto-login is off, because the auto-login item is
    			// hidden below.
    			if (myApp.getAutoLogin().equals("0")) {
    				popupWindow = new PopupWindow(popupWindow_view, (int)(130 * scale), (int)(95 * scale), true);
    			}
    			else {
        			popupWindow = new PopupWindow(popupWindow_view, (int)(130 * scale), (int)(140 * scale), true);    				
    			}
    			popupWindow.setBackgroundDrawable(new BitmapDrawable());
    			popupWindow.showAsDropDown(v, 0, (int)(7 * scale));  
    			popupWindow.setFocusable(true);
    			popupWindow.setOutsideTouchable(true);
				popupWindow.update(); 
				
				LinearLayout menuButtonGold = (LinearLayout)popupWindow_view.findViewById(R.id.menuGold);
				menuButtonGold.setOnClickListener(new Button.OnClickListener() {
		            public void onClick(View v) {
						popupWindow.dismiss();
		        	    Intent intent = new Intent() ;
		        	    Bundle bundle = new Bundle();         	     
		        	    intent.putExtras(bundle);         
		        	    intent.setClass(MainActivity.this, GoldPayActivity.class) ;
		        	    MainActivity.this.startActivity(intent) ; 					
		            }
				});
				
				LinearLayout menuButtonChgkey = (LinearLayout)popupWindow_view.findViewById(R.id.menuChgkey);
				menuButtonChgkey.setOnClickListener(new Button.OnClickListener() {
		            public void onClick(View v) {
						popupWindow.dismiss();
						chgKey();
		            }
				});			
				
				LinearLayout menuButtonAuto = (LinearLayout)popupWindow_view.findViewById(R.id.menuAuto);
				menuButtonAuto.setOnClickListener(new Button.OnClickListener() {
		            public void onClick(View v) {
						popupWindow.dismiss();
						cancelAutoLogin();
		            }
				});		
				
    			if (myApp.getAutoLogin().equals("0")) {
    				menuButtonAuto.setVisibility(View.GONE);
    			}
            }
        });		
        
        GetMsgGroup();
        nFlashAdCur = 0;
        GetAd();         
        imageViewAd.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
				// With real ads loaded, nFlashAdCur is 1-based: DisplayAd advances it before
				// showing an ad, so index nFlashAdCur - 1 is the ad on screen.
				if (nFlashAdMax >= 1) {
					payGold();	
			        // If an ad has no link, it opens its large image, and only when a large image
			        // is listed. If it has a link, the link opens in a viewer instead.
			        if (strFlashAd[nFlashAdCur - 1][2].equals("")) {
			        	if (strFlashAd[nFlashAdCur - 1][4].equals("") == false) {
							new Thread() {
								public void run() {
							        Message msg = new Message();
							        msg.what = 9;    								
									// The large image is stored as "big" plus the normal file
									// name; field 4 only decides whether one exists.
									String strImageUrlLeft = myApp.getServerIp() + "/adtffj/big" + strFlashAd[nFlashAdCur - 1][1];
									msg.obj = returnBitMap(strImageUrlLeft, "big" + strFlashAd[nFlashAdCur - 1][1]);
									if (msg.obj != null) {
										mHandler.sendMessage(msg);
									}
								}
							}.start();
			        	}
			        }
			        else {
		        	    Intent intent = new Intent();        
		        	    intent.setData(Uri.parse(strFlashAd[nFlashAdCur - 1][2]));
		        	    intent.setAction("android.intent.action.VIEW");
		        	    MainActivity.this.startActivity(intent);         	    
			        }						
				}			            	
            }
        });
                
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item ids must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 8888, 0, R.string.button_exit);
		menu.add(Menu.NONE, 9999, 0, R.string.button_chgkey);
		if (myApp.getAutoLogin().equals("1")) {
			menu.add(Menu.NONE, 7777, 0, R.string.button_cancelautologin);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 7777:
			cancelAutoLogin();
			break;		
		case 8888:
			exitApp();
			break;
		case 9999:
			chgKey();
			break;	
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Loads the ad list on a worker thread. Only AD01 and AD02 entries are kept. Per slot, the
	 * columns are: 0 adbh, 1 fj, 2 url, 3 bh, 4 fjbig.
	 */
	public void GetAd() {
		new Thread() {
			public void run() {
				try {	
					bGetAd = false;
					// Each location value is URL-encoded twice, so the server must decode it
					// twice. Example: "A B" becomes "A+B", then "A%2BB".
					String strTmpProvince = URLEncoder.encode(myApp.getProvince(), "UTF-8");
					strTmpProvince = URLEncoder.encode(strTmpProvince, "UTF-8");
					String strTmpCity = URLEncoder.encode(myApp.getCity(), "UTF-8");
					strTmpCity = URLEncoder.encode(strTmpCity, "UTF-8");					
					String strTmpArea = URLEncoder.encode(myApp.getArea(), "UTF-8"); 					
					strTmpArea = URLEncoder.encode(strTmpArea, "UTF-8");
					String baseUrl = myApp.getServerIp() + "/adtfAction!MobileListAd.action" 
							                    + "?plotbh=" + myApp.getPlotBh()
							                    + "&province=" + strTmpProvince					 
					                            + "&city=" + strTmpCity 
					                            + "&area=" + strTmpArea;  
					
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();  
					
					HttpResponse httpResponse= httpClient.execute(httpGet);                  
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					httpClient.getConnectionManager().shutdown();
					
					JSONArray jsonArray = new JSONArray(resultString);
					
					// Clears both slots, so ads from an earlier load cannot remain. The array
					// holds at most two ads.
					for (int k = 0; k < strFlashAd.length; k++) {
						strFlashAd[k][0] = "";
						strFlashAd[k][1] = "";
						strFlashAd[k][2] = "";
						strFlashAd[k][3] = "";
						strFlashAd[k][4] = "";
					}
					nFlashAdMax = 0;
					// Resetting nFlashAdCur makes the rotation start again from the first ad.
					nFlashAdCur = 0;
					
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
	    				String strAdbh = jsonobject.getString("adbh").trim();
	    				String strFj = jsonobject.getString("fj").trim();
	    				String strUrl = jsonobject.getString("url").trim();
	    				String strDgbh = jsonobject.getString("bh").trim();
	    				String strFjbig = jsonobject.getString("fjbig").trim();
	    				
	    				if (strAdbh.equals("AD01") ||
	    					strAdbh.equals("AD02")) {
	    					strFlashAd[nFlashAdMax][0] = strAdbh;
	    					strFlashAd[nFlashAdMax][1] = strFj;
	    					strFlashAd[nFlashAdMax][2] = strUrl;
	    					strFlashAd[nFlashAdMax][3] = strDgbh;
	    					strFlashAd[nFlashAdMax][4] = strFjbig;
	    					nFlashAdMax++;	    					
	    					
	    				}
					}
					// Rotation starts only after a successful parse. On any failure message 3
					// shows a toast instead, and the ad timer is never scheduled.
					bGetAd = true;
					mHandler.sendEmptyMessage(2);	

	            } catch (Exception e) {
	                e.printStackTrace();
	        		mHandler.sendEmptyMessage(3);		
	            }
			}
		}.start();
	}	
	
	/**
	 * Fetches unread counts on a worker thread and stores them in myApp. Message 6 then refreshes
	 * the flags on the UI thread. Failures are only logged.
	 */
	private void checkMsg() {
		new Thread()
		{
			public void run() {
				try {	
					String baseUrl = myApp.getServerIp() + "/checkMsgAction!MobileCheckYzMsg.action" 
							                    + "?plotbh=" + myApp.getPlotBh()
					                            + "&loginbh=" + myApp.getLoginBh();
    
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();  
					
					HttpResponse httpResponse= httpClient.execute(httpGet);                  
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					httpClient.getConnectionManager().shutdown();
					
				    JSONObject jsonobjectTest = new JSONObject(resultString);

				    myApp.setWebmsgCount(jsonobjectTest.getInt("iWebmsg"));
				    myApp.setYbtzCount(jsonobjectTest.getInt("iYbtz"));
				    myApp.setJftzCount(jsonobjectTest.getInt("iJftz"));

				    mHandler.sendEmptyMessage(6);	
				
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
		}.start();		
	    
	}	
	
	
	private void GetMsgGroup() {
		// The groups are fetched at most once. The flag is set only after a successful parse, so a
		// failed fetch can be tried again.
		if (bGetMsgGroup == false) {
			new Thread()
			{
				public void run() {
					try {	
						String baseUrl = myApp.getServerIp() + "/plotyzsjmkdaAction!MobileListGroup.action" 
								                    + "?plotbh=" + myApp.getPlotBh();
	    
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();  
				    	// postInvalidate may be called from this worker thread.
				    	findViewById(android.R.id.content).postInvalidate();
						
						HttpResponse httpResponse= httpClient.execute(httpGet);                  
						String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
						httpClient.getConnectionManager().shutdown();
						
					    JSONObject jsonobjectTest = new JSONObject(resultString);

					    // Each value names the group button (1 to 4) that receives the "new" badge
					    // for that message type. An empty value leaves every button plain.
					    strGroupWebmsg = jsonobjectTest.getString("sWebmsg");
					    strGroupSfdg = jsonobjectTest.getString("sSfdg");
					    strGroupMail = jsonobjectTest.getString("sMail");
					    bGetMsgGroup = true;
					    mHandler.sendEmptyMessage(7);	
					
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
				}
			}.start();		
				
		}	    
	}	
	
	/**
	 * Advances the ad banner and must run on the UI thread. With no server ads it alternates the
	 * two built-in images, with nFlashAdCur toggling between 0 and 1. Any exception is ignored.
	 */
	public void DisplayAd() {
		try {	
			if (nFlashAdMax < 1) {
				if (nFlashAdCur == 0) {
					imageViewAd.setImageResource(R.drawable.ad1);
					nFlashAdCur = 1;
				}
				else {
					imageViewAd.setImageResource(R.drawable.ad2);
					nFlashAdCur = 0;				
				}
			}
			else {
				// Cycles 1..nFlashAdMax. Example with two ads: 0, 1, 2, 1, 2...
				if (nFlashAdCur < nFlashAdMax) {
					nFlashAdCur++;
				}
				else {
					nFlashAdCur = 1;
				}
				
				if (nFlashAdMax >= 1) {
					new Thread() {
						public void run() {
					        Message msg = new Message();
					        msg.what = 4;    								
							String strImageUrlLeft = myApp.getServerIp() + "/adtffj/" + strFlashAd[nFlashAdCur - 1][1];
							msg.obj = returnBitMap(strImageUrlLeft, strFlashAd[nFlashAdCur - 1][1]);
							if (msg.obj != null) {
								mHandler.sendMessage(msg);
							}
						}
					}.start();
				}
			}
			
        } catch (Exception e) {
        	
        }
	}	
	
	
	/**
	 * Resets all four button backgrounds, then badges the group of each message type with a
	 * nonzero count. The first non-empty summary is shown as a toast. Later summaries become a
	 * notification, and only when a count changed since the last notification.
	 */
	public void SetNewFlag() {
		String strMsg = "";
		int nOrgWebmsg = myApp.getWebmsgCount();
		int nOrgYbtz = myApp.getYbtzCount();
		int nOrgJftz = myApp.getJftzCount();	
		
		buttonGroup1.setBackgroundResource(R.drawable.group1);
		buttonGroup2.setBackgroundResource(R.drawable.group2);
		buttonGroup3.setBackgroundResource(R.drawable.group3);
		buttonGroup4.setBackgroundResource(R.drawable.group4);
		
		if (myApp.getWebmsgCount() > 0) {
			if (strMsg.equals("")) {
				strMsg = "未读站内短信:" + myApp.getWebmsgCount() + " 条";
			}
			else {
				strMsg += "\r\n" + "未读站内短信:" + myApp.getWebmsgCount() + " 条";				
			}
			if (strGroupWebmsg.equals("") == false) {
				// The group string must be numeric, or parseInt throws.
				int nGroup = Integer.parseInt(strGroupWebmsg);
				if (nGroup == 1) {
					buttonGroup1.setBackgroundResource(R.drawable.group1new);
				}
				else if (nGroup == 2) {
					buttonGroup2.setBackgroundResource(R.drawable.group2new);
				}	
				else if (nGroup == 3) {
					buttonGroup3.setBackgroundResource(R.drawable.group3new);
				}	
				else if (nGroup == 4) {
					buttonGroup4.setBackgroundResource(R.drawable.group4new);
				}	
			}
				
		}
		if (myApp.getYbtzCount() > 0) {
			if (strMsg.equals("")) {
			    strMsg = "未取邮包:" + myApp.getYbtzCount() + " 个";
			}
			else {
				strMsg += "\r\n" + "未取邮包:" + myApp.getYbtzCount() + " 个";				
			}
			if (strGroupMail.equals("") == false) {
				int nGroup = Integer.parseInt(strGroupMail);
				if (nGroup == 1) {
					buttonGroup1.setBackgroundResource(R.drawable.group1new);
				}
				else if (nGroup == 2) {
					buttonGroup2.setBackgroundResource(R.drawable.group2new);
				}	
				else if (nGroup == 3) {
					buttonGroup3.setBackgroundResource(R.drawable.group3new);
				}	
				else if (nGroup == 4) {
					buttonGroup4.setBackgroundResource(R.drawable.group4new);
				}						
			}			
		}	
		if (myApp.getJftzCount() > 0) {
			if (strMsg.equals("")) {
			    strMsg = "未缴费通知:" + myApp.getJftzCount() + " 张";
			}
			else {
				strMsg += "\r\n" + "未缴费通知:" + myApp.getJftzCount() + " 张";				
			}	
			if (strGroupSfdg.equals("") == false) {
				int nGroup = Integer.parseInt(strGroupSfdg);
				if (nGroup == 1) {
					buttonGroup1.setBackgroundResource(R.drawable.group1new);
				}
				else if (nGroup == 2) {
					buttonGroup2.setBackgroundResource(R.drawable.group2new);
				}	
				else if (nGroup == 3) {
					buttonGroup3.setBackgroundResource(R.drawable.group3new);
				}	
				else if (nGroup == 4) {
					buttonGroup4.setBackgroundResource(R.drawable.group4new);
				}					
			}			
		}
				
		if (strMsg.equals("") == false) {	
			if (bFirstMsg == true) {
				bFirstMsg = false;
				nPrevWebmsg = nOrgWebmsg;
				nPrevYbtz = nOrgYbtz;
				nPrevJftz = nOrgJftz;
				Toast toast = new Toast(getApplicationContext());
			    View layout = MainActivity.this.getLayoutInflater().inflate(R.layout.ehometoast, null);
			    ImageView image = (ImageView) layout.findViewById(R.id.imageLogo);
			    image.setImageResource(R.drawable.wxts);
				TextView txtMsg = (TextView) layout.findViewById(R.id.textViewItemMessage);
				// Login gold appears only in this first toast. The value must be empty or an
				// integer.
				if (strLoginPayGold.equals("") == false) {
					if (Integer.parseInt(strLoginPayGold) > 0) {
						if (strMsg.equals("")) {
						    strMsg = "登录获得金币:" + strLoginPayGold + " 个";
						}
						else {
							strMsg += "\r\n" + "登录获得金币:" + strLoginPayGold + " 个";				
						}							
					}
				}
			    
				txtMsg.setText(strMsg);
				toast.setDuration(Toast.LENGTH_LONG); 
				toast.setView(layout);
				toast.setGravity(Gravity.CENTER, 0, 0);	
		        toast.show();
			}
			else {
				if ((nOrgWebmsg != nPrevWebmsg) ||
					(nOrgYbtz != nPrevYbtz) ||
					(nOrgJftz != nPrevJftz)) {
			        nPrevWebmsg = nOrgWebmsg;
			        nPrevYbtz = nOrgYbtz;
			        nPrevJftz = nOrgJftz;
					// The launcher icon id doubles as the notification id. Cancelling it first
					// keeps a single notification, and exitApp clears the same id.
					notificationManager.cancel(R.drawable.ic_launcher);	
					Notification notification = new Notification(R.drawable.ic_launcher,"物业圈",System.currentTimeMillis());  
					notification.defaults = Notification.DEFAULT_SOUND;
					notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击清除按钮或者点击通知后清除通知  
					// Tapping the notification reopens this activity with its original intent.
					PendingIntent contentItent = PendingIntent.getActivity(this, 0, getIntent(), 0);  
					notification.setLatestEventInfo(this,"最新消息", strMsg, contentItent);    
					notificationManager.notify(R.drawable.ic_launcher, notification);  					
				}						
			}
		}
	}
	
	
	/**
	 * Returns a file Uri for an image cached under wuyequan/adtffj on external storage,
	 * downloading it on a cache miss. Returns null when storage is not mounted, when the name
	 * resolves outside the cache directory, or on an I/O error. Callers run it off the UI thread.
	 */
	public Uri returnBitMap(String url, String filename) {	
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
		    File mars_file = new File(strDir + "/wuyequan/adtffj"); 
		    if (!mars_file.exists()) {
				mars_file.mkdirs();
			} 
			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
			// Both the final name and the temporary name must resolve inside the cache directory.
			// A name such as "../x" is rejected.
			if (!isInsideDir(mars_file, file)
					|| !isInsideDir(mars_file, new File(strDir + "/wuyequan/adtffj/tmp" + filename))) {
				return null;
			}
			if (file.exists()) {
				uri = Uri.fromFile(file);
			}
			else {
			    HttpURLConnection conn = null;
			    InputStream is = null;
			    FileOutputStream fos = null;
			    try {  
			        URL myFileUrl = new URL(url);  
		            conn = (HttpURLConnection) myFileUrl.openConnection();  
		            conn.setConnectTimeout(5000);  
		            conn.setDoInput(true);  
		            conn.connect();
			        // The download goes to a "tmp" name first and is renamed only when complete. A
			        // partial file therefore never appears under the final name, which the cache
			        // check above would otherwise accept.
			        File filetmp = new File(strDir + "/wuyequan/adtffj/tmp" + filename);
		            is = conn.getInputStream();  
		            fos = new FileOutputStream(filetmp);  
		            byte[] buffer = new byte[1024];
		            while (true) {                
		                int len = is.read(buffer);    
		                if (len == -1) { 
		                    break;    
		                }    
		                fos.write(buffer, 0, len);    
		            } 
		            is.close();    
		            fos.close(); 
		            filetmp.renameTo(file);
		            uri = Uri.fromFile(file);
			    } catch (IOException e) {  
			        e.printStackTrace();
			    	uri = null;
			    } finally {
			        try { if (is != null) is.close(); } catch (IOException e) { }
			        try { if (fos != null) fos.close(); } catch (IOException e) { }
			        if (conn != null) conn.disconnect();
			    }  
			}  			
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return uri;
	}	
	
	private boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as "adtffjX" from passing the prefix
			// test. Canonical paths resolve ".." before the comparison.
			String strBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);    
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}	

	@Override
	protected void onDestroy() {
		// Android may destroy the screen without exitApp (on rotation, say): the timers end with it.
		if (mTimerAd != null) {
			mTimerAd.cancel();
			mTimerAd = null;
		}
		if (mTimerMsg != null) {
			mTimerMsg.cancel();
			mTimerMsg = null;
		}
		super.onDestroy();
	}
	
    private long mExitTime = 0;	

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second Back press within 2 s exits; otherwise it only shows a hint and restarts
            // the window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }
            else {
            	exitApp();
            }
            b = true;
        }
        else {
            b = super.onKeyDown(keyCode,event);
        }
        return b;
	}	
	
	/**
	 * Credits gold for a click on the current ad. The preferences keep, per ad bh, the date of the
	 * last credited click. Rule "2" pays only once per ad, rule "3" once per day, and any other
	 * value on every click.
	 */
	public void payGold() {
	    final SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
        final String strDgbh = strFlashAd[nFlashAdCur - 1][3];
        final String strPay = share.getString(strDgbh, "");
        String strDate = new JspCalendar().getDate();
        boolean bPay = false;
        if (myApp.getAdPayGoldRb().equals("2")) {
        	if (strPay.equals("")) {
        		bPay = true;
        	}
        }
        else if (myApp.getAdPayGoldRb().equals("3")) {
        	if (!strPay.equals(strDate)) {
        		bPay = true;
        	}        		
        }
        else {
        	bPay = true;
        }
        if (bPay) {
	        SharedPreferences.Editor editor = share.edit();
	        // The click is recorded before the request is sent, and undone if the request
	        // fails.
	        editor.putString(strDgbh, strDate);
	        editor.commit();        

			new Thread() {
				public void run() { 
					try {	
						// The index is read again when the thread runs, so a banner change in
						// between credits the newer ad.
						String strDgbh = strFlashAd[nFlashAdCur - 1][3];
						String baseUrl = myApp.getServerIp() + "/houseAction!MobilePayGold.action" 
											 + "?dgbh=" + strDgbh 
								             + "&plotbh=" + myApp.getPlotBh()
								             + "&loginbh=" + myApp.getLoginBh();   	    	
							
						HttpGet httpGet = new HttpGet(baseUrl);
						HttpClient httpClient = new DefaultHttpClient();  
							
						HttpResponse httpResponse= httpClient.execute(httpGet);                  
						String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
						httpClient.getConnectionManager().shutdown();
							
					    // The reply must be a bare integer; otherwise parseInt throws and nothing
					    // is shown. Message 8 shows the toast only for positive amounts.
					    nPayGold = Integer.parseInt(resultString);
					    if (nPayGold > 0) {
					    	mHandler.sendEmptyMessage(8);	
					    }
					    
		            } catch (Exception e) {
		                e.printStackTrace();
		                share.edit().putString(strDgbh, strPay).commit();
		            }
				}
			}.start();
        }
	}	
	
	
    /**
     * Turns auto-login off both in the stored preferences and in myApp, so the next launch and the
     * current menus agree.
     */
    public void cancelAutoLogin() {
        SharedPreferences share = getSharedPreferences("wuyequan", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString("autologin", "0");
        editor.commit(); 
        myApp.setAutoLogin("0");      	
    }	
	
    public void chgKey() {
 	   Intent intent = new Intent() ;
 	   intent.setClass(MainActivity.this, ChgkeyActivity.class);
 	   MainActivity.this.startActivity(intent) ;     	
    }	
	
    /**
     * Stops both timers and their tasks and clears the message notification before finishing.
     * Without this, the timers would keep polling and posting after the screen is gone.
     */
    public void exitApp() {
		if (mTimerAd != null) {
			mTimerAd.cancel();
			mTimerAd = null;
		}
		if (mTimerTaskAd != null) {
			mTimerTaskAd.cancel();
			mTimerTaskAd = null;	
		}
		if (mTimerMsg != null) {
			mTimerMsg.cancel();
			mTimerMsg = null;
		}
		if (mTimerTaskMsg != null) {
			mTimerTaskMsg.cancel();
			mTimerTaskMsg = null;	
		}		    	
		notificationManager.cancel(R.drawable.ic_launcher);	    	
    	finish();
    } 
    
}
