/*
 * Holds a snapshot of an agent's identity, client version, license entries, preferences, site
 * accounts, stored file size, login user and platform versions, and renders it as a plain-text
 * report through dumpInfo. The fields are plain bean properties with no checks. dumpInfo reads
 * them in a fixed order: identity and version, license entries, user and platform lines, one block
 * per account, a cache-encryption line when preferences are set, and the size last.
 */
package com.velledex.agent.messaging;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Map;

public class MoboSystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String agentGuid;
	private String ownerGuid;
	private String clientVersion;
	/**
	 * Printed entry by entry by dumpInfo, in the map's own iteration order.
	 */
	private Map<String, String> licenseInfo;
	private Preferences preferences;
	/**
	 * For each element, dumpInfo reads the url, cache size, app type, auth flag and last sync
	 * status.
	 */
	private Account[] accounts;
	private long odbSize;
	private String loginUserName;

	private String osName;
	private String osArch;
	private String osVersion;

	private String officeVersion;
	private String ieVersion;
	private String javaVersion;

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public Map<String, String> getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(Map<String, String> licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public String getOwnerGuid() {
		return ownerGuid;
	}

	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

	public Account[] getAccounts() {
		return accounts;
	}

	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	public long getOdbSize() {
		return odbSize;
	}

	public void setOdbSize(long odbSize) {
		this.odbSize = odbSize;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOfficeVersion() {
		return officeVersion;
	}

	public void setOfficeVersion(String officeVersion) {
		this.officeVersion = officeVersion;
	}

	public String getIeVersion() {
		return ieVersion;
	}

	public void setIeVersion(String ieVersion) {
		this.ieVersion = ieVersion;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	/**
	 * Builds a newline-separated report. A null String field appended to the StringBuilder prints
	 * as the text "null". A null licenseInfo prints "- N/A", and a null loginUserName prints
	 * nothing. Each license line is indented one space, so a key k with value v becomes " k: v".
	 */
	public String dumpInfo() {
		StringBuilder sysInfo = new StringBuilder();

		sysInfo.append("Agent Guid: ");
		sysInfo.append(agentGuid);
		sysInfo.append("\n");
		sysInfo.append("Owner Guid: ");
		sysInfo.append(ownerGuid);
		sysInfo.append("\n");
		sysInfo.append("Client Verrsion: ");
		sysInfo.append(clientVersion);
		sysInfo.append("\n");
		sysInfo.append("License Info: \n");
		if (licenseInfo != null) {
			for (Map.Entry<String, String> e : licenseInfo.entrySet()) {
				sysInfo.append(" ");
				sysInfo.append(e.getKey());
				sysInfo.append(": ");
				sysInfo.append(e.getValue());
				sysInfo.append("\n");
			}
		} else {
			sysInfo.append("- N/A\n");
		}
		sysInfo.append("\n");
		sysInfo.append("Username: ");
		sysInfo.append((loginUserName != null) ? loginUserName : "");
		sysInfo.append("\n");
		sysInfo.append("OS Name: ");
		sysInfo.append(osName);
		sysInfo.append("\n");
		sysInfo.append("OS Arch: ");
		sysInfo.append(osArch);
		sysInfo.append("\n");
		sysInfo.append("OS Version: ");
		sysInfo.append(osVersion);
		sysInfo.append("\n");
		sysInfo.append("Java Version: ");
		sysInfo.append(javaVersion);
		sysInfo.append("\n");
		sysInfo.append("IE Version: ");
		sysInfo.append(ieVersion);
		sysInfo.append("\n");
		sysInfo.append("Office Version: ");
		sysInfo.append(officeVersion);
		sysInfo.append("\n");

		sysInfo.append("\n");
		// The heading is always written, so a null or empty accounts array leaves "Sites" with
		// nothing under it.
		sysInfo.append("Sites\n");
		if (accounts != null) {
			for (Account account : accounts) {
				sysInfo.append("- Url: ");
				sysInfo.append(account.getUrl());
				sysInfo.append("\n");
				sysInfo.append("  Cache Size: ");
				sysInfo.append(account.getCacheSize());
				sysInfo.append("\n");
				sysInfo.append("  App Type: ");
				// getAppType may throw NotFoundException. It is caught so one account's missing
				// value does not abort the report; appType then stays null and prints as "null".
				String appType = null;
				try {
					appType = account.getAppType();
				} catch (NotFoundException e) {
				}
				sysInfo.append(appType);
				sysInfo.append("\n");
				sysInfo.append("  Auth Required: ");
				sysInfo.append(account.isPwRequired());
				sysInfo.append("\n");
				sysInfo.append("  Last Sync Status: ");
				// Follows the same pattern as the app type, but a missing sync status prints "N/A"
				// instead of "null".
				CrawlStatus syncStatusLast = null;
				try {
					syncStatusLast = account.getSyncStatusLast();
				} catch (NotFoundException e) {
				}
				sysInfo.append((syncStatusLast != null) ? syncStatusLast.toString() : "N/A");
				sysInfo.append("\n");
			}
		}

		// Without preferences, both the cache-encryption line and the blank line before it are
		// left out.
		if (preferences != null) {
			sysInfo.append("\n");
			sysInfo.append("Cache encrypted: ");
			sysInfo.append(preferences.isEncryptCache());
			sysInfo.append("\n");
		}

		sysInfo.append("\n");
		sysInfo.append("ODB File Size: ");
		sysInfo.append(odbSize);
		sysInfo.append("\n");

		return sysInfo.toString();
	}

}
