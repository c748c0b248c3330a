package com.velledex.web.net;

/**
 * setMITMAllowed takes an error message, while setMITMDisallowed takes none.
 */
public interface MITMStateAPI {
	/**
	 * MITM detected
	 */
	void onMITMDected(String message);

	/**
	 * MITM allowed
	 */
	void setMITMAllowed(String errorMessage);

	/**
	 * MITM not allowed
	 */
	void setMITMDisallowed();

	/**
	 * Returns the current allow-MITM flag
	 */
	boolean isMITMAllowed();

	/**
	 * Determines if we should check for MITM
	 */
	boolean shouldCheckMITM();

	/**
	 * Sets the captive portal flag
	 */
	void setIsCaptive(boolean isCaptive);

	/**
	 * Sets the wifi flag
	 */
	void setIsWifi(boolean isWifi);
}
