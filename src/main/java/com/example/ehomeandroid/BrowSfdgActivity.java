/*
 * Shows a single fee order passed in through the Intent extras and lets the user pay it or send
 * back a result. The Manjz extra selects the mode. When it is non-empty, the right button finishes
 * with Rb = "1" and the pay button is hidden. When it is empty, the right button is hidden and the
 * pay button opens PaySfdgActivity, unless the app has neither payment partner configured. A
 * successful payment result comes back through onActivityResult, which finishes this screen with
 * Rb = "2".
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class BrowSfdgActivity extends Activity {
	ImageView imgPhoto;
	TextView textTitle;
	MyApplication myApp;
	float nScale;
	int nScreenWidth;
	int nScreenHeight;
	String strOrderId;
	String strOrderBh;
	String strOrderJe;
	String strOrderTitle;
	String strOrderInfo;
	String strMessage;
	String strRq;
	String strManjz;
	String strFj_name;
	String strFj_url;
	String strFj_dir;

	Dialog waitDialog; // 等待对话框
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_sfdg);

		myApp = (MyApplication) this.getApplication();

		Bundle bundle = this.getIntent().getExtras();
		strOrderTitle = bundle.getString("Title");
		strRq = bundle.getString("Rq");
		strOrderInfo = bundle.getString("Info");
		strManjz = bundle.getString("Manjz");
		strOrderBh = bundle.getString("Bh");
		strOrderId = bundle.getString("Id");
		strOrderJe = bundle.getString("Je");
		strMessage = bundle.getString("Message");

		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText(bundle.getString("Mkmc"));

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Case 0 shows a toast saying online payment is not enabled for the residential
				// community; no other message code is handled.
				case 0:
					Toast.makeText(BrowSfdgActivity.this, "小区未开通在线支付功能",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			};
		};

		ImageButton buttonClose = (ImageButton) this
				.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrowSfdgActivity.this.finish();
			}
		});

		ImageButton buttonDel = (ImageButton) this
				.findViewById(R.id.imageButtonRight);
		// A non-empty Manjz turns the right button into an action that reports Rb = "1" to the
		// caller and closes.
		if (!strManjz.equals("")) {
			buttonDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Rb", "1");
					intent.putExtras(bundle);
					BrowSfdgActivity.this.setResult(RESULT_OK, intent);
					BrowSfdgActivity.this.finish();
				}
			});
		} else {
			buttonDel.setVisibility(View.INVISIBLE);
		}

		Button buttonFk = (Button) this.findViewById(R.id.buttonFk);
		buttonFk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OrderId", strOrderId);
				bundle.putString("OrderBh", strOrderBh);
				bundle.putString("OrderJe", strOrderJe);
				bundle.putString("OrderTitle", strOrderTitle);
				bundle.putString("OrderBody", strOrderInfo);
				intent.putExtras(bundle);
				intent.setClass(BrowSfdgActivity.this, PaySfdgActivity.class);
				// Request code 101 is the only one onActivityResult checks.
				startActivityForResult(intent, 101);
			}

		});

		// The pay button is hidden when Manjz is set, or when both payment partner ids from
		// MyApplication are empty strings.
		if (!strManjz.equals("")) {
			buttonFk.setVisibility(View.INVISIBLE);
		} else if (myApp.getPlotZfbPartner().equals("")
				&& myApp.getPlotWzfPartner().equals("")) {
			buttonFk.setVisibility(View.INVISIBLE);
		}

		TextView textViewTitle = (TextView) this
				.findViewById(R.id.textViewTitle);
		textViewTitle.setText(strOrderTitle);

		TextView textViewRq = (TextView) this.findViewById(R.id.textViewRq);
		textViewRq.setText(strRq);

		TextView textViewInfo = (TextView) this
				.findViewById(R.id.textViewInfo);
		textViewInfo.setText(strMessage);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 101) {
			Bundle bundle = data.getExtras();
			// PayOk equal to "1" means payment succeeded; any other value leaves this screen open.
			String strPayOk = bundle.getString("PayOk"); // "1"表示支付成功
			if (strPayOk.equals("1")) {
				Intent intent = new Intent();
				Bundle bundle1 = new Bundle();
				bundle1.putString("Rb", "2");
				intent.putExtras(bundle1);
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
