// Stand-in for the Miaodou door SDK's listener: the four callbacks DoorActivity implements.
package com.hzblzx.miaodou.sdk.core.bluetooth;

import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

public interface MDActionListener {
	void scaningDevices();

	void findAvaliableKey(MDVirtualKey key);

	void onComplete(int action, MDVirtualKey key);

	void onError(int action, int error);
}
