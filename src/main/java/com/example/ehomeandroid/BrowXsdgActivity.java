/*
 * Shows one order fetched from the server by id and lets the user pick an action, whose code goes
 * back to the calling screen. onCreate starts getXsmx on a background thread. That thread stores
 * the parsed JSON in jsonobjectXsmx and posts message 1, or posts 2 on an empty reply or any
 * exception. On message 1, showXsmx fills the views and decides which action buttons to show from
 * the order's date and flag fields. When a photo name is present, showXsmx downloads the photo on
 * another thread through returnBitMap, which caches it on external storage; message 3 then
 * displays it. Each action ends the activity with RESULT_OK and an "Rb" code.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BrowXsdgActivity extends Activity {
	/**
	 * Created on the main thread in onCreate, so every view change requested by the worker threads
	 * runs on the UI thread: 1 means the record is ready, 2 means loading failed, 3 carries the
	 * image Uri in obj, which may be null.
	 */
	private Handler mHandler;
	
	MyApplication myApp;
	TextView textTitle;
	
	ScrollView scrollViewBody;
	LinearLayout layoutWait;
	Dialog waitDialog;
	ImageView imgPhoto;

	/**
	 * Written by the getXsmx thread before it sends message 1, then read only by showXsmx on the
	 * UI thread.
	 */
	JSONObject jsonobjectXsmx;
	
	Button buttonDgjs;
	Button buttonBuypf;
	Button buttonSqtk;
	PopupWindow popupWindow;
	
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	
	/**
	 * Comes from the launching Intent and becomes the id parameter of the server query.
	 */
	String strId;
	String strBh;
	/**
	 * strPhoto and strSellerbh are set in showXsmx and build the download URL. The message 3
	 * handler reads strPhoto again to locate the cached file.
	 */
	String strPhoto;
	String strPay;
	String strRqjs;
	String strRqsl;
	String strRqpf;
	String strRqtk;
	String strTksqrq;
	String strFlagend;
	String strSellerbh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_xsdg);
		
		// 获取全局变量
		myApp = (MyApplication) getApplication();
		
		// 获取传递参数
		Bundle bundle = this.getIntent().getExtras();
    	// The launching Intent must carry extras; getExtras() returns null otherwise and this line
    	// would throw.
    	strId = bundle.getString("Id");
    	strBh = bundle.getString("Bh");

    	// 标题
    	textTitle = (TextView)findViewById(R.id.textTitle);
    	textTitle.setText("浏览订单");
    	
    	// 获取屏幕分辩率
 		DisplayMetrics dm = new DisplayMetrics(); 
 		getWindowManager().getDefaultDisplay().getMetrics(dm); 
 		// The width in pixels later becomes the displayed width of the photo.
 		nScreenWidth = dm.widthPixels; 
 		nScreenHeight = dm.heightPixels; 
 		nScale = dm.density;

 		// 提示信息
		layoutWait = (LinearLayout)findViewById(R.id.layoutWait);
		// The wait layout stays up and the body stays hidden until showXsmx swaps them.
		layoutWait.setVisibility(View.VISIBLE);

		// 内容区
		scrollViewBody = (ScrollView)findViewById(R.id.scrollViewBody);
		scrollViewBody.setVisibility(View.GONE);

		imgPhoto = (ImageView)findViewById(R.id.imagePhoto);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showXsmx();
					break;
				case 2:
					Toast.makeText(BrowXsdgActivity.this, "获取订单资料时出现错误!", Toast.LENGTH_LONG).show();
					break;
				case 3:
					// A null obj means returnBitMap gave up: storage not mounted, the path
					// rejected, or an IOException during download.
					if (msg.obj != null) {
						imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));

						// 按屏幕宽度等比例设置图片高度
						String strDir = Environment.getExternalStorageDirectory().getPath();
						String strFile = strDir + "/wuyequan/sailwzfj/" + strPhoto;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// With inJustDecodeBounds set, only the cached file's dimensions are read
						// and no pixel memory is allocated.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(strFile, opts);
						int bmpWidth = opts.outWidth;
						int bmpHeight = opts.outHeight;
						ViewGroup.LayoutParams para;
						para = imgPhoto.getLayoutParams();
						// Keeps the aspect ratio at full screen width, multiplying before dividing
						// so integer division does not lose precision. For example, a 1080 px
						// screen and an 800×600 image give 1080*600/800 = 810.
						para.height = nScreenWidth * bmpHeight / bmpWidth;
						imgPhoto.setLayoutParams(para);
			    	} else {
			    		Toast.makeText(BrowXsdgActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
			    	}
					break;
				}
				super.handleMessage(msg);
			}
		};

		// 返回
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	 		
		
		// 点击“收货”
		buttonDgjs = (Button)findViewById(R.id.buttonDgjs);
		buttonDgjs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XksoftAlertDialog builderCheck = new XksoftAlertDialog(BrowXsdgActivity.this).builder();
				builderCheck.setTitle("提示");
				builderCheck.setMsg("确定收货吗?");
				// Only the positive button returns code 3. The negative button gets no listener,
				// so choosing it returns nothing and the screen stays open.
				builderCheck.setPositiveButton("是", new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
				    	Bundle bundle = new Bundle();
				    	bundle.putString("Rb", "3");	//收货
				    	intent.putExtras(bundle);
				    	// setResult must come before finish so the caller's onActivityResult
				    	// receives the Rb code.
				    	BrowXsdgActivity.this.setResult(RESULT_OK, intent);
				    	BrowXsdgActivity.this.finish();
					}
				});
				builderCheck.setNegativeButton("否", null);
				builderCheck.show();
			}
		});
		
		// 点击“申请退款”
		buttonSqtk = (Button)findViewById(R.id.buttonSqtk);
		buttonSqtk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("Rb", "5");	//申请退款
		    	intent.putExtras(bundle);
		    	BrowXsdgActivity.this.setResult(RESULT_OK, intent);
		    	BrowXsdgActivity.this.finish();
			}
		});
		
		// 点击“立刻批发”
		buttonBuypf = (Button)findViewById(R.id.buttonBuypf);
		buttonBuypf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("Rb", "4");	//批发
		    	intent.putExtras(bundle);
		    	BrowXsdgActivity.this.setResult(RESULT_OK, intent);
		    	BrowXsdgActivity.this.finish();
			}
		});
		
		// Called last so the handler and all button fields exist before any message can arrive.
		getXsmx();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 101 with PayOk "1" closes this screen with code 2.
		// Every other result leaves it open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 101) {
				Bundle bundle = data.getExtras();
				String strPayOk = bundle.getString("PayOk");
				if (strPayOk.equals("1")) {
			    	Intent intent = new Intent();
			    	Bundle bundleReq = new Bundle();
			    	bundleReq.putString("Rb", "2");	//立刻支付
			    	intent.putExtras(bundleReq);
			    	BrowXsdgActivity.this.setResult(RESULT_OK, intent);
			    	BrowXsdgActivity.this.finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs on a worker thread. Returns a file Uri for the cached image, downloading it first if
	 * absent. Returns null when storage is not mounted, a path falls outside the cache folder, or
	 * the download throws.
	 */
	public Uri returnBitMap(String url, String filename) {
        Uri imageUri = null;
        String strDir = Environment.getExternalStorageDirectory().getPath();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mars_file = new File(strDir + "/wuyequan/sailwzfj");
            if(!mars_file.exists()) {
            	mars_file.mkdirs();
            }
            File file = new File(strDir + "/wuyequan/sailwzfj/" + filename);
            File filetmp = new File(strDir + "/wuyequan/sailwzfj/tmp" + filename);
            // Canonical paths reject a filename such as "../x" that would resolve outside the
            // cache folder, and the check runs before anything is written.
            if (!isInsideDir(mars_file, file) || !isInsideDir(mars_file, filetmp)) {
            	return null;
            }
            // An existing file with the same name is reused as is, without contacting the server.
            if (file.exists()) {
            	imageUri = Uri.fromFile(file);
            } else {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                	
                    URL myFileUrl = new URL(url);
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setDoInput(true);
                    conn.connect();

                    // 先下载到临时文件，完成后再改名
                    is = conn.getInputStream();
                    // The download goes to "tmp" plus the name and is renamed only after the whole
                    // stream is copied. A partial download therefore never sits under the final
                    // name, where the exists() check above would reuse it.
                    fos = new FileOutputStream(filetmp);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // Closed here so the data is flushed before the rename. The close calls in
                    // finally then run again on already closed streams.
                    is.close();
                    fos.close();
                    filetmp.renameTo(file);
                    
                    imageUri = Uri.fromFile(file);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try { if (is != null) is.close(); } catch (IOException e) { }
                    try { if (fos != null) fos.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                }
           }
        } else {
            // This method is called off the main thread, so the Toast is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BrowXsdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
                }
            });
        }
        return imageUri;
    }

	/**
	 * True when the file's canonical path equals dir or lies beneath it. Appending the separator
	 * stops a sibling prefix from matching: with base /sd/wuyequan/sailwzfj, the path
	 * /sd/wuyequan/sailwzfjX/a fails. If canonicalisation throws, the file counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String strBase = dir.getCanonicalPath();
			String strPath = file.getCanonicalPath();
			return strPath.equals(strBase) || strPath.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Performs a blocking GET on a new thread. An empty body, a network error or a JSON parse
	 * error all lead to message 2.
	 */
	public void getXsmx() {
		new Thread() {
			@Override
			public void run() {
				try {
					String baseUrl = myApp.getServerIp();
					baseUrl += "/xsmxAction!MobileGetXsmx.action?id=" + strId;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					// Shutting down the connection manager after the body is read releases the
					// connection for this one-off client.
					httpClient.getConnectionManager().shutdown();
					if (!(resultString.equals(""))) {
						jsonobjectXsmx = new JSONObject(resultString);
						mHandler.sendEmptyMessage(1);
					} else
						mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread from message 1. getString throws when a key is missing; the catch then
	 * leaves every later field, button rule and the photo download unapplied.
	 */
	public void showXsmx() {
		try {
			layoutWait.setVisibility(View.GONE);
			scrollViewBody.setVisibility(View.VISIBLE);
			
			// 商品名称
			TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
			textViewTitle.setText(jsonobjectXsmx.getString("wzmc"));
			
			// 编号
			TextView textViewBh = (TextView)findViewById(R.id.textViewBh);
			textViewBh.setText(jsonobjectXsmx.getString("bh"));
			
			// 规格
			TextView textViewGg = (TextView)findViewById(R.id.textViewGg);
			textViewGg.setText(jsonobjectXsmx.getString("gg"));
			
			// 单位
			TextView textViewDw = (TextView)findViewById(R.id.textViewDw);
			textViewDw.setText(jsonobjectXsmx.getString("dw"));
			
			// 单价
			TextView textViewDj = (TextView)findViewById(R.id.textViewDj);
			textViewDj.setText(jsonobjectXsmx.getString("djs") + "元");

			// 数量
			TextView textViewSl = (TextView)findViewById(R.id.textViewSl);
			textViewSl.setText(jsonobjectXsmx.getString("sls"));
			
			// 金额
			TextView textViewJe = (TextView)findViewById(R.id.textViewJe);
			textViewJe.setText("￥" + jsonobjectXsmx.getString("jes"));
			
			// 是否完成支付
			TextView textViewPay = (TextView)findViewById(R.id.textViewPay);
			textViewPay.setText(jsonobjectXsmx.getString("pay"));

			// 要求支付日期
			TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
			textViewRqzd.setText(jsonobjectXsmx.getString("rqzd"));
			
			// 实际支付时间
			TextView textViewPaytime = (TextView)findViewById(R.id.textViewPaytime);
			textViewPaytime.setText(jsonobjectXsmx.getString("paytime"));
			
			// 要求送达日期
			TextView textViewRqsl = (TextView)findViewById(R.id.textViewRqsl);
			textViewRqsl.setText(jsonobjectXsmx.getString("rqsl"));
			
			// 实际到达时间
			TextView textViewRqjs = (TextView)findViewById(R.id.textViewRqjs);
			textViewRqjs.setText(jsonobjectXsmx.getString("rqjs"));

			// 供应商名称
			TextView textViewSjname = (TextView)findViewById(R.id.textViewSjname);
			textViewSjname.setText(jsonobjectXsmx.getString("sjname"));
			
			// 供应商地址
			TextView textViewSjaddress = (TextView)findViewById(R.id.textViewSjaddress);
			textViewSjaddress.setText(jsonobjectXsmx.getString("sjaddress"));
			
			// 供应商电话
			TextView textViewSjphone = (TextView)findViewById(R.id.textViewSjphone);
			textViewSjphone.setText(jsonobjectXsmx.getString("sjphone"));

			// 退款部分
			LinearLayout layoutTk = (LinearLayout)findViewById(R.id.layoutTk);
			strTksqrq = jsonobjectXsmx.getString("tksqrq");
			// The refund section is filled only when a refund request date exists; otherwise it is
			// hidden.
			if (!strTksqrq.equals("")) {
				// 要求退款申请日期
				TextView textViewYztksqrq = (TextView)findViewById(R.id.textViewTksqrq);
				textViewYztksqrq.setText(jsonobjectXsmx.getString("tksqrq"));
				
				// 要求退款申请备注
				TextView textViewYztksqbz = (TextView)findViewById(R.id.textViewTksqbz);
				textViewYztksqbz.setText(jsonobjectXsmx.getString("tksqbz"));
				
				// 退款回复日期
				TextView textViewSjtksprq = (TextView)findViewById(R.id.textViewTksprq);
				textViewSjtksprq.setText(jsonobjectXsmx.getString("tksprq"));
				
				// 退款日期
				TextView textViewRqtkyz = (TextView)findViewById(R.id.textViewRqtk);
				textViewRqtkyz.setText(jsonobjectXsmx.getString("rqtk"));
			} else
				layoutTk.setVisibility(View.GONE);
			
			// 获取一些对后面必要信息
			strPay = jsonobjectXsmx.getString("pay");
			strRqjs = jsonobjectXsmx.getString("rqjs");
			strRqsl = jsonobjectXsmx.getString("rqsl");
			strRqpf = jsonobjectXsmx.getString("rqpf");
			strRqtk = jsonobjectXsmx.getString("rqtk");
			strFlagend = jsonobjectXsmx.getString("flagend");
			// Each rule below only hides a button and never shows one again, so the conditions
			// combine as an OR. For example, with rqsl and rqjs set, tksqrq and rqpf empty, pay
			// not "否" and flagend not "是": buttonDgjs is hidden, buttonBuypf stays visible, and
			// buttonSqtk stays visible with the second label.
			if (strRqsl.equals(""))
				buttonSqtk.setText("申请退款");
			else
				buttonSqtk.setText("申请退货");
			
			// 如果还未送货就不能显示出“收货”
			if (strRqsl.equals(""))
				buttonDgjs.setVisibility(View.GONE);
			// 如果已经收货或已经申请退款，就不能显示出“收货”
			if (!(strRqjs.equals("")) || !(strTksqrq.equals("")))
				buttonDgjs.setVisibility(View.GONE);
			// 未到货或已批发不能选择批发
			if (strRqjs.equals("") || !(strRqpf.equals("")))
				buttonBuypf.setVisibility(View.GONE);
			// 未支付有的不需要退款退货
			if (strPay.equals("否") || !(strTksqrq.equals("")))
				buttonSqtk.setVisibility(View.GONE);
			if (!(strRqsl.equals("")) && (strRqjs.equals("")))
				buttonSqtk.setVisibility(View.GONE);
			if (strFlagend.equals("是"))
				buttonSqtk.setVisibility(View.GONE);
				
			// 获取供应商编号
			strSellerbh = jsonobjectXsmx.getString("sellerbh").trim();
			
			// 获取商品图片名称
			strPhoto = jsonobjectXsmx.getString("photo").trim();
			
	 		// returnBitMap does network and file I/O, so it runs off the UI thread. Message 3 is
	 		// sent even when the Uri is null so the handler can report the failure.
	 		if (!strPhoto.equals("")) {
	 			new Thread() {
	    			public void run() {
	    				Uri imageUri;
	    				Message msg = new Message();
	    				msg.what = 3;
		 		    	// The server path includes the supplier number, but the local cache name
		 		    	// is the photo name alone.
		 		    	String strFj_url = myApp.getServerIp() + "/sailwzfj/" + strSellerbh + "/" + strPhoto;
		 		    	imageUri = returnBitMap(strFj_url, strPhoto);
	    				msg.obj = imageUri;
	    				mHandler.sendMessage(msg);
	    			}
	    		}.start();
	 		} else {
	 			this.imgPhoto.setVisibility(View.GONE);
	 		}
		} catch (Exception e) {
			// Any failure in filling the views ends up here, and only a marker is printed.
			System.out.println("cjserror");
		}
	}	
}
