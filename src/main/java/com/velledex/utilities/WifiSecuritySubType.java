/*
 * Wi-Fi security subtypes, each carrying a display label for toString and a flag saying whether it
 * counts as secured.
 */
package com.velledex.utilities;

public enum WifiSecuritySubType {
	
	NOT_APPLICABLE("Not applicable", false), 
	UNKNOWN("Unknown", false), 
	/**
	 * The three entries before WPA are unsecured, and the rest are secured.
	 */
	OPEN("Open (none)", false), 
	WPA("WPA", true),
	WPA2("WPA2", true), 
	WEP("WEP", true);
	
	private final String _name;
	private final boolean _secured;

	WifiSecuritySubType(final String name, final boolean secured) {
		_name=name;
		_secured=secured;
	}
	
	public String toString() {
		return _name;
	}
	
	public boolean isSecured() {
		return _secured;
	}

}
