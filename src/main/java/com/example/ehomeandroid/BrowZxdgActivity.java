/*
 * Fills a read-only detail screen for one renovation registration entirely from intent extras,
 * then waits for one of two buttons. Close finishes without setting a result, while delete
 * finishes with RESULT_OK only after the user confirms. The trimmed Mansl extra is read once and
 * drives both the accepted label and whether the acceptance-note row is shown.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one renovation registration from the extras and lets the user ask for its deletion. The
 * deletion itself is left to the caller (ZxdgActivity, request 100).
 */
public class BrowZxdgActivity extends Activity {

	TextView textTitle; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_zxdg);
		// The activity must be started with extras: getExtras returns null when there are none,
		// and every read below would then throw.
		Bundle bundle = getIntent().getExtras(); 
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(
				new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		ImageButton buttonDel = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonDel.setOnClickListener(
				new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						// 确认后才返回RESULT_OK，由调用者删除
						AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowZxdgActivity.this);
		                builderCheck.setTitle("提示");
		                builderCheck.setIcon(android.R.drawable.ic_dialog_info);
		                builderCheck.setMessage("确认删除吗?");
		                builderCheck.setPositiveButton("是",
			                new DialogInterface.OnClickListener() {
				                  public void onClick(DialogInterface dialog, int which) {
				                	  dialog.dismiss();
				                	  setResult(RESULT_OK);
				                	  finish();
				                  }
		                });
		                // A null listener just closes the dialog, so choosing 否 leaves the
		                // activity open with no result set.
		                builderCheck.setNegativeButton("否", null);
		                AlertDialog dialog = builderCheck.create();
		                dialog.show();				
					}
				});
				
		// 受理人为空表示未受理
		String strMansl = bundle.getString("Mansl").trim();
		
		TextView textViewSl = (TextView) findViewById(R.id.textViewSl);
		// Trimming first means a whitespace-only value counts as not accepted: "  " becomes "" and
		// shows 否; the Mansl extra must be present, since trim on a missing value throws.
		if(strMansl.equals(""))
			textViewSl.setText("否");
		else
			textViewSl.setText("是");
		
		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("登记日期:"+bundle.getString("Rqzd"));
		
		TextView textViewPhone = (TextView) findViewById(R.id.textViewPhone);
		textViewPhone.setText(bundle.getString("Phone"));
		
		TextView textViewZxgs = (TextView) findViewById(R.id.textViewZxgs);
		textViewZxgs.setText(bundle.getString("Zxgs"));
		
		TextView textViewXkzh = (TextView) findViewById(R.id.textViewXkzh);
		textViewXkzh.setText(bundle.getString("Xkzh"));
		
		TextView textViewRqstart = (TextView) findViewById(R.id.textViewRqstart);
		textViewRqstart.setText(bundle.getString("Rqstart"));
		
		// 装修合同、装修图纸为“是”或“否”
		TextView textViewZxht = (TextView) findViewById(R.id.textViewZxht);
		textViewZxht.setText(bundle.getString("Zxht"));
		
		TextView textViewZxtz = (TextView) findViewById(R.id.textViewZxtz);
		textViewZxtz.setText(bundle.getString("Zxtz"));
		
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		// Four leading spaces indent the first line of the free-text paragraph, as for the note
		// below; a missing extra shows as the text "null".
		textViewInfo.setText("    "+bundle.getString("Zxinfo"));
		
		TextView textViewSlbz = (TextView) findViewById(R.id.textViewSlbz);
		textViewSlbz.setText("    "+bundle.getString("Slbz"));
		
		// 未受理时不显示受理备注
		LinearLayout layoutSlbz = (LinearLayout) findViewById(R.id.layoutSlbz);
		// GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
		if(strMansl.equals(""))
			layoutSlbz.setVisibility(View.GONE);
	}
}
