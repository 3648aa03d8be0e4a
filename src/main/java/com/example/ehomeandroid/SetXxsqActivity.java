/*
 * Collects a title, a message and an optional photo, and on OK sends them as a UTF-8 form POST
 * made on the main thread, showing the raw reply in a dialog whose button sets RESULT_OK and
 * finishes. The photo comes from the camera or a picker; onActivityResult stores its Uri in
 * uriPhoto, and readPhoto turns that Uri into Base64 text only at submit time. Protected hooks run
 * in order: getLayoutId before any lookup, readLogin once myApp is set, then addParams and
 * getSaveUrl on each valid submit.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 发布社区信息：标题、内容和一张可选的图片（拍照或从文件选取），提交后显示服务器的回复。
 * SetFczsActivity、SetPostActivity沿用这张表单，只改写下面几个protected方法。
 */
public class SetXxsqActivity extends Activity {

	String strServerIp,strLoginBh,strPlotBh;
	MyApplication myApp;
	ImageView imageViewPhoto;
	File fileCapture;
	Uri uriPhoto;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclass layouts must keep the same view ids, since every lookup below uses them.
		setContentView(getLayoutId());
		// 提交在UI线程中进行，API 14以上需放开StrictMode的网络限制
		if (Build.VERSION.SDK_INT >= 14) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		final EditText editTextTitle = (EditText)findViewById(R.id.editTextTitle);
		final EditText editTextMessage = (EditText)findViewById(R.id.editTextMessage);
		imageViewPhoto = (ImageView)findViewById(R.id.imageViewPhoto);
		myApp = (MyApplication)getApplication();
		// Runs after setContentView and after myApp is set, so an override may both find views and
		// read myApp.
		readLogin();
		uriPhoto = null;

		//拍照
		Button buttonCapture =(Button)findViewById(R.id.buttonCapture);
		buttonCapture.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The camera writes its picture to external storage, so capture is refused when it
				// is not mounted.
				if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
					Toast.makeText(SetXxsqActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
					return;
				}
				File dir = new File(Environment.getExternalStorageDirectory().getPath()+"/wuyequan/photo");
				if(!dir.exists())
					dir.mkdirs();
				// A millisecond timestamp name gives each capture its own file.
				fileCapture = new File(dir, System.currentTimeMillis()+".jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// fileCapture is kept in a field because onActivityResult rebuilds the photo Uri
				// from it rather than from the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCapture));
				startActivityForResult(intent, 1);
			}
		});
		//选择图片文件
		Button buttonFile =(Button)findViewById(R.id.buttonFile);
		buttonFile.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 2);
			}
		});

		Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonOk =(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String strTitle = editTextTitle.getText().toString();
				String strMessage = editTextMessage.getText().toString();
				// Title is checked before message, and only exactly empty text is refused; no trim
				// is applied.
				if(strTitle.equals("")){
					new AlertDialog.Builder(SetXxsqActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("标题不能为空")
					.setPositiveButton("确定",null)
					.create().show();
				}else
				if(strMessage.equals("")){
					new AlertDialog.Builder(SetXxsqActivity.this).setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("内容不能为空")
					.setPositiveButton("确定",null)
					.create().show();
				}else{
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("title",strTitle));
					params.add(new BasicNameValuePair("message",strMessage));
					params.add(new BasicNameValuePair("loginbh",strLoginBh));
					params.add(new BasicNameValuePair("plotbh",strPlotBh));
					// The hook appends after plotbh: the base adds loginrb=2, SetFczsActivity adds
					// nothing, SetPostActivity adds pid and netmc after loginrb.
					addParams(params);

					String XxsqUrl = getSaveUrl();

					try {
						//图片以Base64文本随表单提交，fj为文件名
						if(uriPhoto != null){
							// Photo fields always come last, and fj is a fresh timestamp name, not
							// the name of the captured file.
							params.add(new BasicNameValuePair("fj",System.currentTimeMillis()+".jpg"));
							// The whole image is read into memory and Base64 grows it by a third,
							// so a 3 MB photo is sent as 4 MB of text; a read failure goes to the
							// catch and the toast.
							params.add(new BasicNameValuePair("photo",readPhoto(uriPhoto)));
						}
						HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params,"UTF-8");
						HttpPost httpRequest = new HttpPost(XxsqUrl);
						httpRequest.setEntity(requestHttpEntity);

						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpclient.getConnectionManager().shutdown();
						AlertDialog.Builder bd = new AlertDialog.Builder(SetXxsqActivity.this);
						bd.setTitle("提示");
						bd.setIcon(android.R.drawable.ic_dialog_info);
						bd.setMessage(strResult);
						bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						});
						bd.create().show();
					}catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SetXxsqActivity.this, "提交失败，请稍后重试!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	//表单布局
	protected int getLayoutId() {
		return R.layout.activity_set_xxsq;
	}

	//服务器地址和登录信息
	protected void readLogin() {
		strServerIp = myApp.getServerIp();
		strLoginBh = myApp.getLoginBh();
		strPlotBh = myApp.getPlotBh();
	}

	//保存地址
	protected String getSaveUrl() {
		return strServerIp+"/xxsqAction!MobileSave.action";
	}

	//标题、内容、loginbh、plotbh之后附加的参数
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("loginrb","2"));
	}

	//1拍照完成，2选取了图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so a previously chosen photo stays in place.
		if (resultCode == RESULT_OK) {
			// fileCapture must come from this instance's own capture click; without it a camera
			// result is dropped.
			if (requestCode == 1 && fileCapture != null) {
				uriPhoto = Uri.fromFile(fileCapture);
				imageViewPhoto.setImageURI(uriPhoto);
			} else if (requestCode == 2 && data != null && data.getData() != null) {
				// The picker's content Uri is kept as is and read through the content resolver at
				// submit time.
				uriPhoto = data.getData();
				imageViewPhoto.setImageURI(uriPhoto);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//读出图片内容并转为Base64文本
	public String readPhoto(Uri uri) throws Exception {
		InputStream is = getContentResolver().openInputStream(uri);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		// NO_WRAP leaves no line breaks in the text, so it travels as one form value.
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}
}
