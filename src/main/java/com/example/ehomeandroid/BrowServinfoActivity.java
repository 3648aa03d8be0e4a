/*
 * Shows one service provider's details passed in the Intent extras, dials its phone number, and
 * loads an optional picture. onCreate fills the text views from the extras. It splits the Phone
 * extra into a number list for the dial button. It wires a tap on the picture that widens it to
 * the screen. If Fj_url is non-empty, onCreate shows a wait dialog and starts a thread that runs
 * returnBitMap. The thread posts the resulting Uri, or null, to mHandler, which closes the dialog
 * and shows the picture or an error toast on the UI thread.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowServinfoActivity extends Activity {
	ImageView imgPhoto;
	TextView textTitle;
	/**
	 * Display density, read in onCreate and used by the picture tap handler to scale the view's
	 * current size before fitting it to nScreenWidth.
	 */
	float nScale;
	int nScreenWidth;
	int nScreenHeight;
	String strTitle;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	String strPhone;
	/**
	 * Phone extra split on commas; the dial button shows a chooser only when this holds two or
	 * more entries.
	 */
	String[] strPhoneList;

	Dialog waitDialog; // 等待对话框
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_servinfo);

		Bundle bundle = this.getIntent().getExtras();
		strTitle = bundle.getString("Title");
		strFj_name = bundle.getString("Fj_name");
		strFj_url = bundle.getString("Fj_url");
		strFj_dir = bundle.getString("Fj_dir");
		strPhone = bundle.getString("Phone");
		// A value with no comma yields a one-element array, so dialing goes straight to strPhone
		// without a dialog.
		strPhoneList = strPhone.split(",");

		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("ServRb"));

		TextView textViewTitle = (TextView) this
				.findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		TextView textViewJb = (TextView) this
				.findViewById(R.id.textViewItemJb);
		textViewJb.setText("推荐级别:" + bundle.getString("Jb"));
		TextView textViewPhone = (TextView) this
				.findViewById(R.id.textViewItemPhone);
		textViewPhone.setText(bundle.getString("Phone"));
		TextView textViewEmail = (TextView) this
				.findViewById(R.id.textViewItemEmail);
		textViewEmail.setText(bundle.getString("Email"));
		TextView textViewQq = (TextView) this.findViewById(R.id.textViewItemQq);
		textViewQq.setText(bundle.getString("Qq"));
		TextView textViewAddress = (TextView) this
				.findViewById(R.id.textViewItemAddress);
		textViewAddress.setText(bundle.getString("Address"));
		TextView textViewWeb = (TextView) this
				.findViewById(R.id.textViewItemWeb);
		textViewWeb.setText(bundle.getString("Web"));
		TextView textViewBz = (TextView) this.findViewById(R.id.textViewItemBz);
		textViewBz.setText(bundle.getString("Bz"));

		// 获取屏宽高度
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		nScale = dm.density;
		int densityDpi = dm.densityDpi;

		imgPhoto = (ImageView) this.findViewById(R.id.imageViewAd);
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewGroup.LayoutParams para = v.getLayoutParams();
				// Example: a 200x100 view at density 2 on a 720-pixel-wide screen gives 400x200,
				// then xs = 400/720 ≈ 0.556 and height = 200/0.556 = 360. The view becomes
				// 720x360, keeping its 2:1 ratio; the density cancels out of that ratio.
				int nImgWidth = (int) (imgPhoto.getWidth() * nScale);
				int nImgHeight = (int) (imgPhoto.getHeight() * nScale);

				float xs = (float) nImgWidth / (float) nScreenWidth;
				nImgHeight = (int) ((float) nImgHeight / xs);
				para.width = nScreenWidth;
				para.height = nImgHeight;
				v.setLayoutParams(para);
			}
		});

		ImageButton buttonClose = (ImageButton) this
				.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrowServinfoActivity.this.finish();
			}
		});

		// 拔号
		Button buttonPhone = (Button) this.findViewById(R.id.buttonPhone);
		buttonPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (strPhoneList.length >= 2) {
					// 默认选中第一个号码
					strPhone = strPhoneList[0];
					AlertDialog.Builder builder = new AlertDialog.Builder(
							BrowServinfoActivity.this);
					builder.setTitle("请选择号码");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setSingleChoiceItems(strPhoneList, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Each selection overwrites strPhone, so the neutral button
									// dials whichever number was last checked.
									strPhone = strPhoneList[which];
								}
							});

					builder.setNeutralButton("拔  号",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									Intent intent = new Intent();
									intent.setAction("android.intent.action.CALL");
									intent.setData(Uri.parse("tel:" + strPhone));
									startActivity(intent);
								}

							});

					builder.setNegativeButton("取  消", null);

					builder.create().show();
				} else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.CALL");
					intent.setData(Uri.parse("tel:" + strPhone));
					startActivity(intent);
				}
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 1 is handled; it is sent by the download thread with obj set to the
				// saved file's Uri, or null on any failure.
				switch (msg.what) {
				case 1: // 图片下载处理
					// waitDialog is only created when a download starts, hence the null check.
					if (waitDialog != null)
						waitDialog.cancel();
					if (msg.obj != null) {
						imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
					} else {
						Toast.makeText(BrowServinfoActivity.this,
								"获取图片时出现错误!", Toast.LENGTH_LONG).show();
					}
					break;
				}
				super.handleMessage(msg);
			};
		};

		// An empty URL means there is no picture, so the else branch collapses the image view to
		// zero height instead of downloading.
		if (!strFj_url.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("正在获取数据，请稍候....!");
			waitDialog = builder.create();
			waitDialog.show();

			// 启动线程下载
			new Thread() {
				public void run() {
					// 图片文件下载并保存
					Message msg = new Message();
					msg.what = 1;
					msg.obj = returnBitMap(strFj_url, strFj_name);
					mHandler.sendMessage(msg);
				}
			}.start();
		} else {
			ViewGroup.LayoutParams para = imgPhoto.getLayoutParams();
			para.height = 0;
			imgPhoto.setLayoutParams(para);
		}

	}

	// 从网络上下载图片并扩展名保存名的方法
	public Uri returnBitMap(String url, String filename) {
		Uri uri = null;
		String strDir = android.os.Environment.getExternalStorageDirectory()
				.getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File baseDir = new File(strDir + "/wuyequan/");
			File mars_file = new File(strDir + "/wuyequan/" + strFj_dir);
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/"
					+ filename);
			// Both paths are compared canonically, so a Fj_dir or filename containing ".." that
			// resolves outside wuyequan yields null before anything is created or written.
			if (!isWithin(baseDir, mars_file) || !isWithin(baseDir, file)) {
				return null;
			}

			// 判断文件夹是否存在
			if (!mars_file.exists()) {
				mars_file.mkdirs();
			}

			// 存在不下载
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL myFileUrl = new URL(url);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect step is limited to 5000 ms; reads have no timeout set here.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();

					fos = new FileOutputStream(file);

					// Copies the response in 1 KB chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The streams may already be closed by the try block; a second close is
					// harmless, and any exception from it is swallowed.
					try { if (is != null) is.close(); } catch (IOException e) { }
					try { if (fos != null) fos.close(); } catch (IOException e) { }
					if (conn != null) conn.disconnect();
					// uri is still null only if the copy failed, so a partly written file is
					// deleted and the next call downloads again.
					if (uri == null) file.delete();
				}
			}
		} else {
			// This method runs on the download thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BrowServinfoActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		return uri;
	}

	/**
	 * True when target equals base or lies beneath it after resolving "..", symlinks and similar.
	 * Appending the separator stops "/a/wuyequanX" from matching base "/a/wuyequan". Any
	 * IOException counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
