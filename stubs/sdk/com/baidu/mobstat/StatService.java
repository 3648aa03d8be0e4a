// Stand-in for Baidu Mobile Statistics: page statistics are not collected here, so both calls do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
