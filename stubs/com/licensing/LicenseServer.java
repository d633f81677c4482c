// Stand-in for the licence server that checks a registration (account and key). That server
// cannot be reached from here, so this stand-in refuses every key.
package com.licensing;

public class LicenseServer {
	public static boolean isKeyValid(String account, String key) { return false; }
}
