/*
 * Base Activity for screens that use MiaodouKeyAgent. It registers itself as the agent's
 * MDActionListener on every resume and gives subclasses feedback helpers for an open attempt:
 * success plays the default notification sound, failure shows a retry toast, and an invalid result
 * shows a toast prefixed with mKeyName.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;

public abstract class BaseKeyFragment extends Activity implements MDActionListener {
	protected String mKeyName;


	protected boolean isOpening;


	@Override
	public void onResume() {
		super.onResume();
        // Registering on each resume means the Activity resumed most recently is the one the agent
        // reports to.
        MiaodouKeyAgent.setMDActionListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	protected void playTips() {
	    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
	    r.play();
	}
	
	protected void showOpenSuccess() {
	    playTips();
	}
	
	protected void showOpenFailure() {
		UiKitUtil.showShortToast(this, R.string.open_fail_retry);
	}
	
	protected void showOpenInvalid() {
		// A null mKeyName gives an empty prefix, so the toast then shows only the open_invalid
		// text.
		String prefix = (mKeyName == null)?"":mKeyName;
		UiKitUtil.showShortToast(this, prefix + getString(R.string.open_invalid));
	}

}
