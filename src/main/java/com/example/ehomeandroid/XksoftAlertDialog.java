/*
 * Builds a Dialog from a layout and fills its title, message and up to three buttons with chained
 * setters. builder() must run first: it inflates the layout and creates the dialog that every
 * setter and show() use. Each setter finds its view by id, sets the text and makes the view
 * visible, so views that are never set keep the visibility the layout gives them. show() then sets
 * the dividers from which buttons ended up visible.
 */
package com.example.ehomeandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

//提示窗口: 标题、内容和最多三个按钮，点按钮先执行监听再关闭
//自定义布局(layoutId)用同样的 txt_title/txt_msg/btn_pos/btn_neg/btn_cancel
public class XksoftAlertDialog {
	private Context context;
	private int layoutId;
	private Dialog dialog;
	private View dialogView;

	public XksoftAlertDialog(Context context) {
		// R.layout.view_alertdialog is the default layout.
		this(context, R.layout.view_alertdialog);
	}

	public XksoftAlertDialog(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	/**
	 * Each call inflates a new view and creates a new dialog, so text and buttons set before it
	 * are lost.
	 */
	public XksoftAlertDialog builder() {
		dialogView = LayoutInflater.from(context).inflate(layoutId, null);
		dialog = new Dialog(context, R.style.XksoftAlertDialogStyle);
		dialog.setContentView(dialogView);
		return this;
	}

	/**
	 * Callers can use this to reach extra views in a custom layout.
	 */
	public View getDialogView() {
		return dialogView;
	}

	public XksoftAlertDialog setTitle(String title) {
		showText(R.id.txt_title, title);
		return this;
	}

	public XksoftAlertDialog setMsg(String msg) {
		showText(R.id.txt_msg, msg);
		return this;
	}

	public XksoftAlertDialog setPositiveButton(String text, OnClickListener listener) {
		setButton(R.id.btn_pos, text, listener);
		return this;
	}

	public XksoftAlertDialog setNegativeButton(String text, OnClickListener listener) {
		setButton(R.id.btn_neg, text, listener);
		return this;
	}

	public XksoftAlertDialog setCancelButton(String text, OnClickListener listener) {
		setButton(R.id.btn_cancel, text, listener);
		return this;
	}

	/**
	 * The dividers are decided here because buttons only become visible through the setters.
	 */
	public void show() {
		// 两个按钮都显示时才显示中间的分隔线
		showLine(R.id.img_line, R.id.btn_neg, R.id.btn_pos);
		showLine(R.id.img_line2, R.id.btn_pos, R.id.btn_cancel);
		dialog.show();
	}

	private void showText(int id, String text) {
		TextView textView = (TextView) dialogView.findViewById(id);
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
	}

	private void setButton(int id, String text, final OnClickListener listener) {
		Button button = (Button) dialogView.findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// The caller's listener runs first and then the dialog is dismissed, so a null listener
		// just closes it.
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * If the layout lacks the line or either button, the divider is left as it is. img_line sits
	 * between neg and pos, and img_line2 sits between pos and cancel.
	 */
	private void showLine(int lineId, int leftId, int rightId) {
		View line = dialogView.findViewById(lineId);
		View left = dialogView.findViewById(leftId);
		View right = dialogView.findViewById(rightId);
		if (line != null && left != null && right != null) {
			boolean both = left.getVisibility() == View.VISIBLE && right.getVisibility() == View.VISIBLE;
			line.setVisibility(both ? View.VISIBLE : View.GONE);
		}
	}
}
