/*
 * Ends or silences the current call on API level 16 and above by reflectively calling
 * TelephonyManager's non-public getITelephony and invoking the internal telephony interface it
 * returns. Each method returns true only when that call completes without exception; any failure
 * is logged and yields false.
 */
package com.briravex.callsblocker;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.briravex.utilities.LogUtilities;

import java.lang.reflect.Method;

public class PreLollipopPhoneManager {
	
	public final static int SDK_MIN = 16;
	
	public static boolean endCall(Context context) {
        boolean result = false;
		if (Build.VERSION.SDK_INT >= SDK_MIN) {
	        try {
	        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// Looks up the runtime class of the service object, so getDeclaredMethod searches
				// the class actually in use; a method declared only in a superclass would not be
				// found.
				Class<?> c = Class.forName(tm.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				// Needed because getITelephony is not public; without it invoke throws and the
				// method returns false.
				m.setAccessible(true);
	            com.android.internal.telephony.ITelephony telephonyService = (ITelephony)m.invoke(tm);	            
	            telephonyService.endCall();
	            result = true;
	        } catch (Exception e) {
	            LogUtilities.show(PreLollipopPhoneManager.class, e);
	        }
		}
        return (result);
	}
	
	public static boolean silenceRinger(Context context) {
        boolean result = false;
		if (Build.VERSION.SDK_INT >= SDK_MIN) {
	        try {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> c = Class.forName(tm.getClass().getName());
	            Method m = c.getDeclaredMethod("getITelephony");
	            m.setAccessible(true);
	            ITelephony telephonyService = (ITelephony)m.invoke(tm);
	            telephonyService.silenceRinger();
	            result = true;
	        } catch (Exception e) {
	            LogUtilities.show(PreLollipopPhoneManager.class, e);
	        }
		}
        return (result);
	}
}
