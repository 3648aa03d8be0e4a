/*
 * Shows a dialog with one message line. builder() must run before setMsg, show and close, because
 * it creates the view and dialog they use.
 */
package com.example.ehomeandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

//等待窗口
public class XksoftWaitDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_msg;

	public XksoftWaitDialog(Context context) {
		this.context = context;
	}

	/**
	 * A second call replaces the dialog, so close then acts only on the newest one.
	 */
	public XksoftWaitDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_waitdialog, null);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		dialog = new Dialog(context, R.style.XksoftAlertDialogStyle);
		dialog.setContentView(view);
		return this;
	}

	public XksoftWaitDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	public void show() {
		dialog.show();
	}

	public void close() {
		dialog.dismiss();
	}
}
