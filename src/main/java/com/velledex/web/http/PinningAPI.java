package com.velledex.web.http;

import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks an HTTPS connection's certificate against pins; true when any pin in the set matches.
 */
public interface PinningAPI {

	/**
	 * Check if the selected certificate matches one of the selected pins
	 * 
	 * @param connection secure connection to be checked
	 * @param pins set of valid pins
	 * @return true if connection pin matches one of the selected pins
	 */
	boolean validateCerts(final HttpsURLConnection connection, final Set<String> pins);
	
}
