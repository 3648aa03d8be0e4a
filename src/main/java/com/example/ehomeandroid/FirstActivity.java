/*
 * Shows the help layout and closes on one tap of its image; finish sets no result, so control
 * simply returns to the screen beneath it.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 第一次运行时显示的操作帮助，点击图片后关闭。
 */
public class FirstActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		// 点击帮助图片返回登录界面
		ImageView imageViewHelp = (ImageView)findViewById(R.id.imageViewHelp);
		imageViewHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
