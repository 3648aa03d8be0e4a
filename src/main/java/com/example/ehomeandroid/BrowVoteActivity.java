/*
 * Displays one vote passed in through intent extras, lets the user cast it, and switches to the
 * results screen once the user has voted or voting has ended. Worker threads do the network work:
 * one downloads and caches the attachment image, and CheckTp asks the server whether this user has
 * already voted. Their results come back to the UI thread as mHandler messages: 1 carries the
 * image URI, 2 closes the screen, and 3 and 4 set the button label. The nYtp flag is written by
 * CheckTp and by the end-date check, and it decides what the vote button does. mHandler and
 * buttonTp are assigned before any thread that posts to them is started.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class BrowVoteActivity extends Activity {

	MyApplication myApp;
	
	String strTitle,strTp_bh,strTp_id,strRqend,strMessage,
	strFj_name,strFj_url,strFj_dir,strFj_image;
	
	String strXzxm,strXzsl;
	/**
	 * Item labels from the comma-separated Xzxm extra. Indexes in bXmList match this array, and
	 * the array is handed directly to the multi-choice dialog, so boxes stay checked when the
	 * dialog is reopened.
	 */
	String strXmList[];
	boolean[] bXmList = new boolean[50];
	/**
	 * Number of items the user must pick: above 1 the dialog is multi-choice with an exact-count
	 * check, otherwise it is single-choice.
	 */
	int nXzsl;
	
	private Handler mHandler;
	ImageView imgPhoto;
	Dialog waitDialog;// 进度框
	
	int nScreenWidth, nScreenHeight;
	float nScale;
	Button buttonTp;
	/**
	 * 1 means the user already voted or voting has closed, so the button opens BrowVoteTjActivity;
	 * 0 means the vote dialog is shown.
	 */
	int nYtp;
	
	  /**
	   * Chosen item label(s), comma-joined in list order, sent to the server as the xzxm field.
	   */
	  String strTp_jg;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_vote);
		
		myApp = (MyApplication) getApplication();
		
		Bundle bunde = this.getIntent().getExtras();
		strTitle = bunde.getString("Title");
		strTp_bh = bunde.getString("Tp_bh");
		strTp_id = bunde.getString("Tp_id");
		strRqend = bunde.getString("Rqend");
		strMessage = bunde.getString("Message");
		
		strFj_name = bunde.getString("Fj_name");
		strFj_url = bunde.getString("Fj_url");
		strFj_dir = bunde.getString("Fj_dir");
		strFj_image = bunde.getString("Fj_image");
		
		strXzxm = bunde.getString("Xzxm");
		strXzsl = bunde.getString("Xzsl");
		strXmList = strXzxm.split(",");
		// Xzsl must be a decimal integer string, otherwise parseInt throws and onCreate fails.
		nXzsl = Integer.parseInt(strXzsl);
		nYtp = 0; //未投票
		for(int i=0;i<50;i++)bXmList[i]=false;
		strTp_jg="";
		
		// 屏幕分辩率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager()
		    .getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;nScreenHeight = dm.heightPixels;
		nScale = dm.density;
		
		// 标题
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(bunde.getString("Mkmc"));
		
		// 投票标题
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
	    // 结束日期
		TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("结束日期:"+strRqend);
		
		// 发布单位
		TextView textViewFbdw = (TextView)findViewById(R.id.textViewFbdw);
		textViewFbdw.setText("发布单位:"+bunde.getString("Fbdw"));
		
		// 内容
		TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		textViewMessage.setText("    "+strMessage);
		
		// 选择数量
		final TextView textViewXzsl = (TextView)findViewById(R.id.textViewXzsl);
		textViewXzsl.setText("请投票选择 "+nXzsl+" 个项目");
		
		// 图片
		imgPhoto = (ImageView) findViewById(R.id.imagePhoto);

		// Runs on the UI thread, so only here do worker results touch views; message 3 marks the
		// user as already voted and 4 restores the vote label.
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case 1:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					if (msg.obj != null) {
						 // 显示图片
						 imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
						 
						 String strDir;
						 strDir = Environment.getExternalStorageDirectory().getPath();
						 String imgFile=strDir+"/wuyequan/"+strFj_dir+"/"+strFj_name;
						 BitmapFactory.Options opts = new BitmapFactory.Options();
						 // Reads only the image header to get its size, without loading the
						 // pixels.
						 opts.inJustDecodeBounds = true;
						 BitmapFactory.decodeFile(imgFile, opts);
						 int imgWidth = opts.outWidth;
						 int imgHeight = opts.outHeight;
						 ViewGroup.LayoutParams para;
						 para = imgPhoto.getLayoutParams();
						 // Scales the height so the image fills the screen width with its aspect
						 // ratio kept; an 800x600 image on a 1080-pixel-wide screen gets
						 // 600*1080/800 = 810. The multiply comes before the integer divide so
						 // precision is not lost.
						 para.height = (int) (imgHeight * nScreenWidth / imgWidth);
						 imgPhoto.setLayoutParams(para);
					} else {
						// A null URI means the download failed, the path was rejected, or no
						// storage is mounted, so the image view is hidden.
						Toast.makeText(BrowVoteActivity.this,
								"获取图片时出现错误!", Toast.LENGTH_LONG).show();
						imgPhoto.setVisibility(View.GONE);
					}
					break;
				case 2:
					finish(); 
					break;
				case 3:
					textViewXzsl.setText("您已经投过票啦!");
					buttonTp.setText("投票结果");
					break;
				case 4:
					buttonTp.setText("投  票");
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// 显示图片
    	if(strFj_image.equals("是")){
    	   // The download and disk I/O run off the UI thread, and the URI returns through message
    	   // 1.
    	   new Thread() {
      		 public void run() {
				 Message message = new Message();
	             message.what = 1;
	             message.obj = returnBitMap(strFj_url,strFj_name);
	             mHandler.sendMessage(message);
			 }
    	   }.start();	
    	}
    	else{
    		imgPhoto.setVisibility(View.GONE);
    	}
    	
		// 链接
		LinearLayout layoutFj = (LinearLayout)findViewById(R.id.layoutFj);
		// An empty URL means there is no attachment, so the whole attachment row is hidden.
		if(strFj_url.equals("")){
			layoutFj.setVisibility(View.GONE);
		}
		else{
			TextView textViewFj = (TextView)findViewById(R.id.textViewFj);
			textViewFj.setText(strFj_name+"<-点击下载");
			textViewFj.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
				 // A VIEW intent on the attachment URL lets the system choose an app that can open
				 // or download it.
				 Intent intent = new Intent();        
	             intent.setAction("android.intent.action.VIEW");    
	             Uri content_url = Uri.parse(strFj_url);   
	             intent.setData(content_url);  
	             startActivity(intent);
				}
		    });
		}

		// 关闭按钮事件
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});	
	
		// 投票按钮
		buttonTp = (Button)findViewById(R.id.buttonTp);
		buttonTp.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				if(nYtp==1){
					Intent intent = new Intent();   
					Bundle bundle = new Bundle();
					//把参数放入Intent中去 
					bundle.putString("Tp_id",strTp_id);
					intent.putExtras(bundle);   
					//切换到投票结果页面
					intent.setClass(BrowVoteActivity.this, BrowVoteTjActivity.class);   
					startActivity(intent);   
				}else{
					AlertDialog.Builder bd = new AlertDialog.Builder(BrowVoteActivity.this);    
					    
					//设置标题    
					bd.setTitle("请选择"+nXzsl+"个");    
					bd.setIcon(android.R.drawable.ic_dialog_info);   
					if(nXzsl>1){
					   
					 //多选的对话框  数组型  
					   bd.setMultiChoiceItems(strXmList, bXmList, new DialogInterface.OnMultiChoiceClickListener(){

						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							bXmList[which] = isChecked;
						}  
					
					      });
					}else{
					  // Index 0 is preselected, so strTp_jg already holds a valid choice if the
					  // user confirms without tapping.
					  strTp_jg = strXmList[0];
					  bd.setSingleChoiceItems(strXmList, 0, new DialogInterface.OnClickListener() {

					   public void onClick(DialogInterface dialog, int which) {
					       strTp_jg = strXmList[which];
					   }
					  });
					}
    
					//PositiveButton  对话框中确定按钮   NegativeButton对话框中的取消按钮   
					bd.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					   // In multi-choice mode, checked items are rebuilt into a comma list each
					   // time; with items A,B,C and B,C checked, strTp_jg becomes "B,C" and nXz is
					   // 2.
					   int i,nXz=0;
					   if(nXzsl>1){
						  strTp_jg="";
					      for(i=0;i<strXmList.length;i++){
					    	if(bXmList[i]){
					    	  if(nXz<1){
					    	    strTp_jg=strXmList[i]; 
					    	  }else{
					    	    strTp_jg=strTp_jg+","+strXmList[i];
					    	  }
					    	  nXz++;
					    	}
					      }
					    
					      // Any count other than exactly nXzsl shows a warning and sends nothing;
					      // the checks stay in bXmList for the next try.
					      if(nXz!=nXzsl){
				    	     new AlertDialog.Builder(BrowVoteActivity.this)
				    		    .setTitle("提示")
				    			 .setIcon(android.R.drawable.ic_dialog_info)
				    			 .setMessage("选择项目数量应为:"+nXzsl+"个")
				    			 .setPositiveButton("确定", null).create().show();	
				    	   
				    	   return;
					     }
					   }

					   // The vote is identified by the vote number plus the user, plot and
					   // community numbers held by MyApplication, and sent as a UTF-8 form body.
					   BasicNameValuePair bh = new BasicNameValuePair("bh", strTp_bh);
			    	   BasicNameValuePair xzxm = new BasicNameValuePair("xzxm", strTp_jg);
			    	   // 用户编号
			    	   BasicNameValuePair loginbh = new BasicNameValuePair("loginbh", myApp.getLoginBh()); 
			    	   // 小区编号
			    	   BasicNameValuePair plotbh = new BasicNameValuePair("plotbh", myApp.getPlotBh()); 
			    	   // 社区编号
			    	   BasicNameValuePair sqjgbh = new BasicNameValuePair("sqjgbh", myApp.getSqjgBh());
			    	  
			    	   List<NameValuePair> parms = new ArrayList<NameValuePair>();
			    	   parms.add(bh);
			    	   parms.add(xzxm);
			    	   parms.add(loginbh);
			    	   parms.add(plotbh);
			    	   parms.add(sqjgbh);
			    	   
			    	   // 提交投票
				       String url = myApp.getServerIp()+"/votejgAction!MobileSave.action";   
				       try {   
				            HttpEntity entity = new UrlEncodedFormEntity(parms, "UTF-8");   
				            HttpPost request = new HttpPost(url);   
				            request.setEntity(entity);   
				            // The POST is executed inside this click handler, and its response
				            // body is shown word for word in a dialog.
				            HttpResponse response = new DefaultHttpClient().execute(request);   
				            HttpEntity entityr = response.getEntity();   
				            String strResult;      

				            strResult = EntityUtils.toString(entityr, "UTF-8");   

				            // 显示
				            AlertDialog.Builder builder = new AlertDialog.Builder(BrowVoteActivity.this);
				 	        builder.setTitle("提示");
				 	        builder.setIcon(android.R.drawable.ic_dialog_info);
				 	        builder.setMessage(strResult);
				 	        builder.setPositiveButton("确定",
				 	                new DialogInterface.OnClickListener() {
				 	                    @Override
				 	                    public void onClick(DialogInterface dialog, int which) {
				 	                    	dialog.dismiss();
				 	                    }
				 	                });
				 	        builder.create().show();
				 	        
				 	        // 重新检查
				 	       CheckTp();
				       }  catch (Exception e) {
				      e.printStackTrace();
				      // Any failure in building, sending or reading the request ends here, and no
				      // recheck is done.
				      Toast.makeText(BrowVoteActivity.this, "投票提交失败,请稍后重试!", Toast.LENGTH_LONG).show();
				      }  
					   
					}   
					});   

					bd.setNegativeButton("取  消", null);   

					bd.create().show(); 
				}
			}
		});
		
		// Both dates are parsed with the same yyyy-MM-dd pattern. before() is false on the end
		// date itself, so voting stays open through that day.
		String strRq = new JspCalendar().getDate(); 
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");   
	    Date dateRqend,dateRq;
	    
	    try {
	 		dateRqend = sdf.parse(strRqend);
	 		dateRq = sdf.parse(strRq);
	 		if(dateRqend.before(dateRq)){
	 			textViewXzsl.setText("投票已结束!");
	 			buttonTp.setText("投票结果");
	 			nYtp=1;
	 		}
	 		else{
	 			CheckTp();
	 		}
	 	} catch (ParseException e) {
	 		e.printStackTrace();
	 	}
	    
	    // The wait dialog is cancelled by message 1 when the download thread reports back.
	    if(!strFj_url.equals("")){
	    	// 等待窗口
	    	AlertDialog.Builder b = new AlertDialog.Builder(this);
		 	b.setMessage("正在获取数据，请稍候....!");
		 	waitDialog = b.create();
		 	waitDialog.show();
 		
		 	new Thread() {
		 	 public void run() {
		 				 Message message = new Message();
		 	             message.what = 1;
		 	             message.obj = returnBitMap(strFj_url,strFj_name);
		 	             mHandler.sendMessage(message);
		 		 }
		 	}.start();
	    }
	}

	/**
	 * Queries the vote status on a new thread and reports it only through mHandler, because this
	 * method is called from the UI thread. A body of exactly "1" means already voted. On an
	 * exception, nYtp and the label are left unchanged.
	 */
	public void CheckTp(){
  	    new Thread() {
 			public void run() {
 				try {
 			    	// Parameters are joined into the query string as they are, without URL
 			    	// encoding.
 			    	String path = myApp.getServerIp()+"/votejgAction!MobileCheckTp.action"
 			    			+"?sqjgbh="+myApp.getSqjgBh()+"&plotbh="+myApp.getPlotBh()+"&loginbh="
 			    			+myApp.getLoginBh()+"&bh="+strTp_bh;

 					HttpGet httpRequest = new HttpGet(path); 
 					HttpClient httpclient = new DefaultHttpClient(); 

 					HttpResponse httpResponse = httpclient.execute(httpRequest); 
 					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
 					// Shuts down the client's connection manager after the body has been fully
 					// read.
 					httpclient.getConnectionManager().shutdown();
 					
 				   if(strResult.equals("1")){
 				     nYtp=1;
 				     mHandler.sendEmptyMessage(3);
 				   }else{
 					 nYtp=0;
	 				 mHandler.sendEmptyMessage(4);
 				   }
 				 } catch (Exception e) {
 					e.printStackTrace();
 				} 
	 		 }
		 }.start();
	}
	
	//使用URL网络访问的方式下载图片，如果已经下载好了，则使用原先下载好的图片
	public synchronized Uri returnBitMap(String url, String name) {
	        String strDir;
			strDir = Environment.getExternalStorageDirectory().getPath();
	
			Uri imageUri = null; 

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// 判断是否是否存在wuyequan文件夹,没有则创建
				File mars_file = new File(strDir + "/wuyequan/"+strFj_dir);
				File baseDir = new File(strDir + "/wuyequan");
				// The directory, the final file and the temp file must all resolve inside
				// wuyequan; a name like "../x" fails this check, so null is returned and the
				// handler shows the error toast.
				if (!isWithinDir(baseDir, mars_file)
						|| !isWithinDir(baseDir, new File(strDir + "/wuyequan/"+strFj_dir+"/" + name))
						|| !isWithinDir(baseDir, new File(strDir + "/wuyequan/"+strFj_dir+"/tmp" + name))) {
					return null;
				}
				if (!mars_file.exists()) {
					mars_file.mkdirs();
				}
				// 判断文件是否存在，存在则直接显示不存在则下载
				File file = new File(strDir + "/wuyequan/"+strFj_dir+"/" + name);
				// An existing file counts as a finished download and is reused without any network
				// access.
				if (file.exists()) {
					imageUri = Uri.fromFile(file);
				} else {
					// 下载
					HttpURLConnection conn = null;
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						URL myFileUrl = new URL(url);
						conn = (HttpURLConnection) myFileUrl
								.openConnection();
						// Gives up connecting after 5000 ms; the IOException that results is
						// caught below and yields null.
						conn.setConnectTimeout(5000);// 设置超时间为5秒
						conn.setDoInput(true);
						conn.connect();
						// 使用临时文件名，在下载完成后再修改文件名，文件下载未完成就不能再循环体里再次下载
						File filetmp = new File(strDir + "/wuyequan/"+strFj_dir+"/tmp" + name);
						is = conn.getInputStream();
						fos = new FileOutputStream(filetmp);
						byte[] buffer = new byte[1024];
		
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						is.close();
						fos.close();
		
						// 下载完成,改文件名
						filetmp.renameTo(file);
		
						// 显示图片
						imageUri = Uri.fromFile(file);
					} catch (IOException e) {
						e.printStackTrace();
						imageUri = null;
					} finally {
						// Runs on both success and failure, so streams and the connection are
						// released even when a read throws partway.
						try { if (is != null) is.close(); } catch (IOException e) { }
						try { if (fos != null) fos.close(); } catch (IOException e) { }
						if (conn != null) conn.disconnect();
					}
				}
			} else {
				// 本方法在后台线程中调用，提示需在界面线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(BrowVoteActivity.this, "请先安装好SD卡",
								Toast.LENGTH_LONG).show();
					}
				});
				imageUri = null;
			}
			return imageUri;
		}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The added separator stops
	 * a sibling such as /sdcard/wuyequan2 from matching /sdcard/wuyequan. If the path cannot be
	 * resolved, the target is treated as outside the base.
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
