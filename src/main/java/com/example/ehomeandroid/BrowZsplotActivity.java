/*
 * Shows the detail page of one plot. Text fields come straight from the launching Intent's extras,
 * and up to nine images (a main image, four plot photos and four floor-plan photos) are fetched in
 * the background. onCreate starts one thread per non-blank image name. Each thread calls
 * returnBitMap, which reuses a file already cached on external storage or downloads it, then posts
 * the resulting file Uri to mHandler with a slot code from 1 to 9. The handler runs on the main
 * thread, stores the Uri in the matching URI field and shows it; tapping a thumbnail passes that
 * stored Uri to BrowPhotoActivity.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowZsplotActivity extends Activity {
	Dialog waitDialog;
	MyApplication myApp;
	TextView textTitle;
	String strTitle;
	ImageView imgPhoto;
	ImageView imgPlotPhoto1; //图片1
	ImageView imgPlotPhoto2; //图片2
	ImageView imgPlotPhoto3; //图片3
	ImageView imgPlotPhoto4; //图片4
	ImageView imgHousePhoto1; //户型图1
	ImageView imgHousePhoto2; //户型图2
	ImageView imgHousePhoto3; //户型图3
	ImageView imgHousePhoto4; //户型图4
	int nScreenWidth;    //屏幕宽度（像素）
	int nScreenHeight;   //屏幕高度（像素）
	float nScale;       //屏幕的缩放比例
	/**
	 * Each strXxxPhotoN holds the trimmed file name read from the extras. The matching
	 * strXxxPhotoNURI stays null until mHandler receives that image's local file Uri, and it is
	 * the value the click listeners forward.
	 */
	String strPlotPhoto1;
	String strPlotPhoto1URI;
	String strPlotPhoto2;
	String strPlotPhoto2URI;
	String strPlotPhoto3;
	String strPlotPhoto3URI;
	String strPlotPhoto4;
	String strPlotPhoto4URI;
	String strHousePhoto1;
	String strHousePhoto1URI;
	String strHousePhoto2;
	String strHousePhoto2URI;
	String strHousePhoto3;
	String strHousePhoto3URI;
	String strHousePhoto4;
	String strHousePhoto4URI;
	String strPhoto;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_brow_zsplot);
    	myApp = (MyApplication)getApplication();    	
    	
        // getExtras() is taken to be non-null: the title, every text detail below and each image
        // name are read from this Bundle.
        Bundle b = getIntent().getExtras(); //接收传过来的参数
        strTitle = b.getString("Title"); 
    	textTitle = (TextView)findViewById( R.id.textTitle );
    	textTitle.setText(b.getString("Mkmc"));
    	
    	imgPhoto = (ImageView) findViewById(R.id.imagePhoto);
    	imgPlotPhoto1 = (ImageView) findViewById(R.id.imagePlotPhoto1);
    	imgPlotPhoto2 = (ImageView) findViewById(R.id.imagePlotPhoto2);
    	imgPlotPhoto3 = (ImageView) findViewById(R.id.imagePlotPhoto3);
    	imgPlotPhoto4 = (ImageView) findViewById(R.id.imagePlotPhoto4);

    	imgHousePhoto1 = (ImageView) findViewById(R.id.imageHousePhoto1);
    	imgHousePhoto2 = (ImageView) findViewById(R.id.imageHousePhoto2);
    	imgHousePhoto3 = (ImageView) findViewById(R.id.imageHousePhoto3);
    	imgHousePhoto4 = (ImageView) findViewById(R.id.imageHousePhoto4);
    	
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// The width is kept for case 9 of the handler, which sizes the main image to span the
		// screen width.
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		nScale = dm.density;
    	
    	ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft) ;
    	buttonClose.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish(); //结束当前Activity
    		}
    	});
    	
    	// Each thumbnail reads its URI field at tap time, not at setup time. A tap before that
    	// image's download has finished therefore passes null as ImageURI.
    	imgPlotPhoto1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strPlotPhoto1URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});

    	imgPlotPhoto2.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strPlotPhoto2URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});
    	
    	imgPlotPhoto3.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strPlotPhoto3URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});

    	imgPlotPhoto4.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strPlotPhoto4URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});
    	
    	imgHousePhoto1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strHousePhoto1URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});
    	
    	imgHousePhoto2.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strHousePhoto2URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});
    	
    	imgHousePhoto3.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strHousePhoto3URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});

    	imgHousePhoto4.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	Bundle b = new Bundle();
    	    	b.putString("ImageURI", strHousePhoto4URI);
    	    	intent.putExtras(b);
    	    	intent.setClass(BrowZsplotActivity.this, BrowPhotoActivity.class);
    	    	startActivity(intent);
    		}
    	});
        
    	TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle) ;
    	textViewTitle.setText(strTitle);
    	TextView textViewDj = (TextView) findViewById(R.id.textViewDj) ;
    	textViewDj.setText(b.getString("Dj"));
    	TextView textViewAddress = (TextView) findViewById(R.id.textViewAddress) ;
    	textViewAddress.setText(b.getString("Address"));
    	TextView textViewXsdz = (TextView) findViewById(R.id.textViewXsdz) ;
    	textViewXsdz.setText(b.getString("Xsdz"));
    	TextView textViewPhone = (TextView) findViewById(R.id.textViewPhone) ;
    	textViewPhone.setText(b.getString("Phone"));
    	TextView textViewKprq = (TextView) findViewById(R.id.textViewKprq) ;
    	textViewKprq.setText(b.getString("Kprq"));
    	TextView textViewJprq = (TextView) findViewById(R.id.textViewJprq) ;
    	textViewJprq.setText(b.getString("Jprq"));
    	TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo) ;
		// Joins the traffic, facilities and description extras under fixed headings, with each
		// body on its own line and indented by four spaces.
		String strMessage = "交通状况:\r\n    " + b.getString("Jtinfo") + "\r\n" + 
				"配套设施:\r\n    " + b.getString("Ptinfo") + "\r\n" +
				"简介:\r\n    " + b.getString("Bz");
    	textViewInfo.setText(strMessage);
    	
        // mHandler is created here, on the main thread and before any worker thread starts,
        // because every thread posts its result through it. The no-argument Handler binds to this
        // thread's Looper, so handleMessage may update the views.
        mHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		// msg.what identifies the slot: 1 to 4 are plot photos, 5 to 8 are floor plans and
        		// 9 is the main image. A null obj means returnBitMap failed, so only a Toast is
        		// shown and the URI field stays null.
        		switch (msg.what) {
        		case 1: //图片1
        			if (msg.obj != null) {
        				strPlotPhoto1URI = msg.obj.toString();
        				imgPlotPhoto1.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 2: //图片2
        			if (msg.obj != null) {
        				strPlotPhoto2URI = msg.obj.toString();
        				imgPlotPhoto2.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 3: //图片3
        			if (msg.obj != null) {
        				strPlotPhoto3URI = msg.obj.toString();
        				imgPlotPhoto3.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 4: //图片4
        			if (msg.obj != null) {
        				strPlotPhoto4URI = msg.obj.toString();
        				imgPlotPhoto4.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 5: //户型图1
        			if (msg.obj != null) {
        				strHousePhoto1URI = msg.obj.toString();
        				imgHousePhoto1.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 6: //户型图2
        			if (msg.obj != null) {
        				strHousePhoto2URI = msg.obj.toString();
        				imgHousePhoto2.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 7: //户型图3
        			if (msg.obj != null) {
        				strHousePhoto3URI = msg.obj.toString();
        				imgHousePhoto3.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 8: //户型图4
        			if (msg.obj != null) {
        				strHousePhoto4URI = msg.obj.toString();
        				imgHousePhoto4.setImageURI(Uri.parse(msg.obj.toString()));
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		case 9: //首图
        			if (msg.obj != null) {
        				int nWidth;
        				int nHeight;
        				imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
        				try {
							// Decodes the whole bitmap only to read its size, then sets the view
							// height so the image keeps its aspect ratio at full screen width. For
							// example, an 800x600 image on a 1080-pixel-wide screen gives
							// 1080*600/800 = 810 pixels, truncated by integer division.
							Bitmap bitmap= MediaStore.Images.Media.getBitmap(BrowZsplotActivity.this.getContentResolver(), Uri.parse(msg.obj.toString()));
							nWidth = bitmap.getWidth();
							nHeight = bitmap.getHeight();
							ViewGroup.LayoutParams para;
							para = imgPhoto.getLayoutParams(); 
							para.height = nScreenWidth * nHeight / nWidth;
							// The bitmap is recycled at once; the view shows the image from the
							// Uri set above, not from this bitmap.
							bitmap.recycle();
							imgPhoto.setLayoutParams(para);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
        			} else
        				Toast.makeText(BrowZsplotActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
        			break;
        		}
        		super.handleMessage(msg);
            }
        };

        // Each image key must be present in the extras, because trim() is called on the returned
        // value. A blank name starts no thread and hides the view instead.
        strPhoto = b.getString("Photo").trim(); //首图
        if (!strPhoto.equals("")) {
	        // Each image gets its own thread. The URL is the server address, then /zsplotfj/, the
	        // plot number and the file name, and the same file name is used for the local cache
	        // copy.
	        new Thread(){ //首图
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=9;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strPhoto;
	        		// A null return is passed on unchanged as msg.obj and is reported as an error
	        		// by mHandler.
	        		msg.obj = returnBitMap(strFj_url, strPhoto);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
        }else 
    		imgPhoto.setVisibility(View.GONE); 
		strPlotPhoto1 = b.getString("Plotphoto1").trim(); //图片1
		if (!strPlotPhoto1.equals("")) {
	        new Thread(){ //图片1
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=1;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strPlotPhoto1;
	        		msg.obj = returnBitMap(strFj_url, strPlotPhoto1);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strPlotPhoto2 = b.getString("Plotphoto2").trim(); //图片2
		if (!strPlotPhoto2.equals("")) {
	        new Thread(){ //图片2
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=2;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strPlotPhoto2;
	        		msg.obj = returnBitMap(strFj_url, strPlotPhoto2);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strPlotPhoto3 = b.getString("Plotphoto3").trim(); //图片3
		if (!strPlotPhoto3.equals("")) {
	        new Thread(){ //图片3
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=3;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strPlotPhoto3;
	        		msg.obj = returnBitMap(strFj_url, strPlotPhoto3);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strPlotPhoto4 = b.getString("Plotphoto4").trim(); //图片4
		if (!strPlotPhoto4.equals("")) {
	        new Thread(){ //图片4
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=4;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strPlotPhoto4;
	        		msg.obj = returnBitMap(strFj_url, strPlotPhoto4);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		// Views with blank names are hidden. The others stay visible and fill in whenever their
		// thread's message arrives, which can happen in any order.
		if (strPlotPhoto1.equals(""))
			imgPlotPhoto1.setVisibility(View.GONE);
		if (strPlotPhoto2.equals(""))
			imgPlotPhoto2.setVisibility(View.GONE);
		if (strPlotPhoto3.equals(""))
			imgPlotPhoto3.setVisibility(View.GONE);
		if (strPlotPhoto4.equals(""))
			imgPlotPhoto4.setVisibility(View.GONE);

		strHousePhoto1 = b.getString("Housephoto1").trim(); //户型图1
		if (!strHousePhoto1.equals("")) {
			new Thread(){ //户型图1
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=5;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strHousePhoto1;
	        		msg.obj = returnBitMap(strFj_url, strHousePhoto1);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strHousePhoto2 = b.getString("Housephoto2").trim(); //户型图2
		if (!strHousePhoto2.equals("")) {
			new Thread(){ //户型图2
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=6;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strHousePhoto2;
	        		msg.obj = returnBitMap(strFj_url, strHousePhoto2);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strHousePhoto3 = b.getString("Housephoto3").trim(); //户型图3
		if (!strHousePhoto3.equals("")) {
			new Thread(){ //户型图3
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=7;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strHousePhoto3;
	        		msg.obj = returnBitMap(strFj_url, strHousePhoto3);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		strHousePhoto4 = b.getString("Housephoto4").trim(); //户型图4
		if (!strHousePhoto4.equals("")) {
			new Thread(){ //户型图4
	        	public void run(){
	        		Message msg=new Message();
	        		msg.what=8;
	        		String strFj_url = myApp.getServerIp() + "/zsplotfj/" + myApp.getPlotBh() + "/" + strHousePhoto4;
	        		msg.obj = returnBitMap(strFj_url, strHousePhoto4);
	        		mHandler.sendMessage(msg);
	        	}
	        }.start();
		}
		if (strHousePhoto1.equals(""))
			imgHousePhoto1.setVisibility(View.GONE);
		if (strHousePhoto2.equals(""))
			imgHousePhoto2.setVisibility(View.GONE);
		if (strHousePhoto3.equals(""))
			imgHousePhoto3.setVisibility(View.GONE);
		if (strHousePhoto4.equals(""))
			imgHousePhoto4.setVisibility(View.GONE);
    }

    /**
     * Assigned in onCreate before any download thread starts; the threads read it from the
     * background when they post.
     */
    private Handler mHandler;

   	//读取图片
	public Uri returnBitMap(String url, String filename) {
	    Uri bm = null;
		String strDir;
	    // The cache directory is created on first use, whenever external storage reports mounted.
	    if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {  
	        strDir = Environment.getExternalStorageDirectory().getPath(); //获取扩展存储设备的文件目录
	    	File mars_file = new File(strDir + "/wuyequan/zsplotfj");
	    	if (!mars_file.exists()){ //如果文件不存在
	    		mars_file.mkdirs();   //创建一个文件目录 
		    }
	    } else {
	    	// A Toast needs a Looper thread, so the message is posted to the UI thread before this
	    	// method returns null.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			Toast.makeText(BrowZsplotActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
	    		}
	    	});
	    	return null;
	    }
	    
	    File baseDir = new File(strDir + "/wuyequan/zsplotfj");
	    File file = new File(strDir + "/wuyequan/zsplotfj/" + filename);
	    // Both the final name and the temporary tmp-prefixed name are resolved, and both must stay
	    // inside the cache directory. Otherwise nothing is read or written and null is returned.
	    if (!isInsideDir(baseDir, file)
	    		|| !isInsideDir(baseDir, new File(strDir + "/wuyequan/zsplotfj/tmp" + filename))) {
	    	return null;
	    }
	    // An existing file is treated as complete because downloads are written under the
	    // tmp-prefixed name and are only renamed after the full copy.
	    if (file.exists()) { //如果文件存在
	    	bm = Uri.fromFile(file);
	    } else { //网络下载
	        HttpURLConnection conn = null;
	        InputStream is = null;
	        FileOutputStream fos = null;
	        try {  
	            URL myFileUrl = new URL(url);  
	            conn = (HttpURLConnection)myFileUrl.openConnection();  
	            // Connecting gives up after 5000 ms. Any exception from connecting, reading or
	            // writing lands in the IOException handler and leaves bm null.
	            conn.setConnectTimeout(5000);
	            conn.setDoInput(true);  
	            conn.connect();  
	            // Writes to the same directory under "tmp" plus the file name; for example, a.jpg
	            // is streamed to tmpa.jpg and then renamed to a.jpg.
	            File filetmp = new File(strDir + "/wuyequan/zsplotfj/tmp" + filename);
	            is = conn.getInputStream();
	            fos=new FileOutputStream(filetmp);
	            byte[] buffer = new byte[1024];
	            int len=0;
	            // Copies in 1024-byte chunks until read returns -1 at end of stream.
	            while((len=is.read(buffer))!=-1){
	                fos.write(buffer, 0, len);
	            }
	            is.close();
	            fos.close();
	            filetmp.renameTo(file);
	            bm = Uri.fromFile(file);
	        } catch (IOException e) {  
	            e.printStackTrace();
	        } finally {
	            // The streams may already be closed on the success path. Closing them again here
	            // covers the paths where an exception skipped those calls, and the connection is
	            // disconnected whenever it was opened.
	            try { if (is != null) is.close(); } catch (IOException e) { }
	            try { if (fos != null) fos.close(); } catch (IOException e) { }
	            if (conn != null) conn.disconnect();
	        }  
	    }
	    return bm;  
	} 

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The trailing separator stops a sibling such as zsplotfj2 from matching zsplotfj. A
	 * path equal to the directory itself fails the test, and an IOException while resolving either
	 * path counts as outside.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
