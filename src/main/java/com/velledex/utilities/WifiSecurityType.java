/*
 * Three Wi-Fi security states whose toString returns a fixed uppercase label.
 */
package com.velledex.utilities;

public enum WifiSecurityType {
	SECURED("SECURED"), NON_SECURED("NON-SECURED"), UNKNOWN("UNKNOWN");
	
	private final String _name;
	
	WifiSecurityType(final String name) {
		_name=name;
	}
	
	public String toString() {
		return _name;
	}

}
