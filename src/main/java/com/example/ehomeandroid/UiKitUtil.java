/*
 * Static helpers that show a short or long Toast from either text or a string resource id, showing
 * nothing for null or empty text.
 */
package com.example.ehomeandroid;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class UiKitUtil {

	public static void showShortToast(Context context, int resId) {
		// Resolves the resource and delegates, so an empty resource string is skipped too.
		String msg = context.getString(resId);
		showShortToast(context, msg);
	}
	public static void showShortToast(Context context, CharSequence msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showLongToast(Context context, int resId) {
		String msg = context.getString(resId);
		showLongToast(context, msg);
	}

	public static void showLongToast(Context context, CharSequence msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

}
