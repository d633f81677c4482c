// Stand-in, for compiling only: the platform's hidden ITelephony interface, with just the two
// methods PreLollipopPhoneManager calls. At run time the platform's own class is used.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	boolean endCall() throws RemoteException;

	void silenceRinger() throws RemoteException;
}
