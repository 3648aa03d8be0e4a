// Stand-in for the Miaodou Bluetooth door-key SDK. It stands in for the door device: no door is
// ever in range, so a scan or an open ends, on the main thread, in the listener's onError with
// -2009 (shown by DoorActivity as "没有发现蓝牙门禁设备").
package com.hzblzx.miaodou.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

public class MiaodouKeyAgent {
	public static final int ACTION_OPEN = 1008; // the open action DoorActivity checks
	public static final int ERROR_NO_DEVICE = -2009; // no door device found

	public static List<MDVirtualKey> keyList = new ArrayList<MDVirtualKey>();
	private static MDActionListener listener;

	public static void init(Context context) {
	}

	public static void registerBluetooth(Context context) {
	}

	public static void setNeedSensor(boolean need) {
	}

	public static void setMDActionListener(MDActionListener l) {
		listener = l;
	}

	public static void unregisterMiaodouAgent() {
		listener = null;
	}

	public static MDVirtualKey makeVirtualKey(Context context, String userId, String name, String community, String keyId) {
		return new MDVirtualKey(userId, name, community, keyId);
	}

	public static void scanDevices() {
		if (listener != null) {
			listener.scaningDevices();
		}
		noDevice();
	}

	public static void openDoor(MDVirtualKey key) {
		noDevice();
	}

	public static void openDoor(Context context, String userId, String name, String community, String keyId) {
		noDevice();
	}

	// 没有门禁设备在范围内
	private static void noDevice() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(ACTION_OPEN, ERROR_NO_DEVICE);
				}
			}
		});
	}
}
