package com.briravex.callsblocker;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import com.briravex.utilities.LogUtilities;

public class LollipopPhoneManager {
	
	/**
	 * Ends the ringing call: from SDK 28 through TelecomManager, which needs ANSWER_PHONE_CALLS,
	 * below that as PreLollipopPhoneManager does. Returns false on any failure.
	 */
	public static boolean endCall(Context context) {
        boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	        try {
	        	TelecomManager tm = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
	            result = tm.endCall();
	        } catch (Exception e) {
	            LogUtilities.show(LollipopPhoneManager.class, e);
	        }
		} else result = PreLollipopPhoneManager.endCall(context);
        return (result);
	}
}
