package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message headers and body. Headers are split into recognized ones, keyed by AgentRequestHeader
 * with typed values, and unrecognized ones kept as raw name/value strings. The fields are
 * protected so subclasses can read and fill them directly.
 */
public class CommonControlMessage {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonControlMessage.class);

	protected Map<AgentRequestHeader, Object> recognizedHeaders;
	protected Map<String, String> unrecognizedHeaders;
	protected String requestMethod;
	protected String contentText;
	protected byte[] contentBytes;
	protected int messagingVersion;
	protected String responseCode;

	public CommonControlMessage() {
		recognizedHeaders = new HashMap<>();
		unrecognizedHeaders = new HashMap<>();
	}

	/**
	 *
	 * @return Map<AgentRequestHeader,Object> the recognizedHeaders
	 */
	public Map<AgentRequestHeader, Object> getRecognizedHeaders() {
		// Returns a shallow copy, so callers can add or remove entries without changing this
		// message. The header values themselves are shared.
		return new HashMap<>(recognizedHeaders);
	}

	/**
	 *
	 * @return Map<String,String> the unrecognizedHeaders
	 */
	public Map<String, String> getUnrecognizedHeaders() {
		// Returns a shallow copy; changes to the returned map do not reach this message.
		return new HashMap<>(unrecognizedHeaders);
	}

	/**
	 *
	 * @param header
	 * @return Object the value of the header
	 */
	public Object getHeader(AgentRequestHeader header) {
		return recognizedHeaders.get(header);
	}

	/**
	 * read the header and put to the recognizedHeaders map
	 *
	 * @param header
	 * @param headerValue
	 * @return Object the previous value of the header
	 */
	public Object putHeader(AgentRequestHeader header, String headerValue) {
		// The raw text is converted by the header's own parser before it is stored, so the stored
		// type depends on the header. Getters that cast must match that type.
		Object val = header.parseValue(headerValue);
		return recognizedHeaders.put(header, val);
	}

	/**
	 *
	 * @param header
	 * @param headerValue
	 * @return String the previous value if available
	 */
	public String putUnrecognizedHeader(String header, String headerValue) {
		// Names that AgentRequestHeader knows must go through putHeader instead, so the same
		// header is never held in both maps.
		if (AgentRequestHeader.TOKEN_MAP.containsKey(header)) {
			throw new IllegalArgumentException("This is a known header");
		}
		return unrecognizedHeaders.put(header, headerValue);
	}

	/**
	 *
	 * @return int messaging version
	 */
	public int getMessagingVersion() {
		return messagingVersion;
	}

	/**
	 *
	 * @param messagingVersion
	 */
	public void setMessagingVersion(int messagingVersion) {
		this.messagingVersion = messagingVersion;
	}

	/**
	 *
	 * @return requestMethod
	 */
	public String getRequestMethod() {
		return requestMethod;
	}

	/**
	 *
	 * @param requestMethod
	 */
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * @return the contentLength
	 */
	public int getContentLength() {
		// Returns 0 when the header is absent. The stored value must be an Integer;
		// setContentLength stores one by autoboxing.
		Integer contentLength = (Integer) recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
		return contentLength != null ? contentLength.intValue() : 0;
	}

	/**
	 * @param contentLength
	 *            message content length
	 */
	public void setContentLength(int contentLength) {
		recognizedHeaders.put(AgentRequestHeader.CONTENT_LENGTH, contentLength);
	}

	/**
	 * @return isEnabled from agent
	 */
	public Boolean isEnabled() {
		// Returns false when the header is absent, never null.
		Boolean enabled = (Boolean) recognizedHeaders.get(AgentRequestHeader.IS_ENABLED);
		return enabled != null ? enabled.booleanValue() : false;
	}

	/**
	 * @param enabled
	 */
	public void setIsEnabled(Boolean enabled) {
		recognizedHeaders.put(AgentRequestHeader.IS_ENABLED, enabled);
	}

	/**
	 * @return contentType from agent
	 */
	public String getContentType() {
		return (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
	}

	/**
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		recognizedHeaders.put(AgentRequestHeader.CONTENT_TYPE, contentType);
	}

	/**
	 * get the owner guid
	 *
	 * @return String
	 */
	public String getOwnerGuid() {
		return (String) recognizedHeaders.get(AgentRequestHeader.OWNER_GUID);
	}

	/**
	 * set the owner guid
	 *
	 * @param ownerGuid
	 *            guid string
	 */
	public void setOwnerGuid(String ownerGuid) {
		recognizedHeaders.put(AgentRequestHeader.OWNER_GUID, ownerGuid);
	}

	/**
	 * get the agentGuid
	 *
	 * @return String
	 */
	public String getAgentGuid() {
		return (String) recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
	}

	/**
	 * set the agentGuid
	 *
	 * @param agentGuid
	 *            agentGuid string
	 */
	public void setAgentGuid(String agentGuid) {
		recognizedHeaders.put(AgentRequestHeader.AGENT_GUID, agentGuid);
	}

	/**
	 *
	 * @return long agentOid
	 */
	public Long getAgentOid() {
		String agentOid = (String) recognizedHeaders.get(AgentRequestHeader.AGENT_OID);
		return agentOid != null ? Long.valueOf(agentOid) : 0L;
	}

	/**
	 *
	 * @param agentOid
	 */
	public void setAgentOid(long agentOid) {
		recognizedHeaders.put(AgentRequestHeader.AGENT_OID, Long.toString(agentOid));
	}

	/**
	 * get contentText
	 *
	 * @return String
	 */
	public String getContentText() {
		return contentText;
	}

	/**
	 * get agent version
	 *
	 * @return int agentVersion
	 */
	public int getAgentVersion() {
		Integer agentVersion = (Integer) recognizedHeaders.get(AgentRequestHeader.AGENT_VERSION);
		return agentVersion != null ? agentVersion.intValue() : 0;
	}

	/**
	 * set agent version
	 *
	 * @param agentVersion
	 *            string
	 */
	public void setAgentVersion(String agentVersion) {
		putHeader(AgentRequestHeader.AGENT_VERSION, agentVersion);
	}

	/**
	 * set contentText
	 *
	 * @param contentText
	 */
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	/**
	 * get contentBytes
	 *
	 * @return byte[]
	 */
	public byte[] getContentBytes() {
		return contentBytes;
	}

	/**
	 * set contentBytes
	 *
	 * @param contentBytes
	 */
	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	/**
	 * @return the responseCode
	 */
	public String getResponseCode() {
		return responseCode;
	}

	/**
	 * @param responseCode
	 *            the responseCode to set
	 */
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * @return phone number of the device
	 */
	public String getPhoneNumber() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PHONE_NUMBER);
	}

	/**
	 * @param phoneNumber
	 *            phone number of the device to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		recognizedHeaders.put(AgentRequestHeader.PHONE_NUMBER, phoneNumber);
	}

	/**
	 * @return sprintNai of the device
	 */
	public String getSprintNai() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_NAI);
	}

	/**
	 * @param sprintNai
	 *            of the device
	 */
	public void setSprintNai(String sprintNai) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_NAI, sprintNai);
	}

	/**
	 * @return productBrand of the device
	 */
	public String getProductBrand() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_BRAND);
	}

	/**
	 * @param productBrand
	 *            of the device to set
	 */
	public void setProductBrand(String productBrand) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_BRAND, productBrand);
	}

	public ConnectionType getConnectionType() {
		String connectionTypeStr = (String) recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE);
		// Absent or empty means NA. Otherwise the trimmed text must match a ConnectionType
		// constant name exactly, or valueOf throws IllegalArgumentException.
		if (connectionTypeStr == null || connectionTypeStr.isEmpty()) {
			return ConnectionType.NA;
		}
		return ConnectionType.valueOf(connectionTypeStr.trim());
	}

	public void setConnectionType(ConnectionType connectionType) {
		recognizedHeaders.put(AgentRequestHeader.CONNECTION_TYPE, connectionType.name());
	}

	/**
	 * @return productId of the device
	 */
	public String getProductId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_ID);
	}

	/**
	 * @param productId
	 *            of the device to set
	 */
	public void setProductId(String productId) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_ID, productId);
	}

	/**
	 * @return licenseId of the device
	 */
	public String getLicenseId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_ID);
	}

	/**
	 * @param licenseId
	 *            of the device to set
	 */
	public void setLicenseId(String licenseId) {
		recognizedHeaders.put(AgentRequestHeader.LICENSE_ID, licenseId);
	}

	/**
	 * @return billingSubscriberId of the device
	 */
	public String getBillingSubscriberId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_ID);
	}

	/**
	 * @param billingSubscriberId
	 *            of the device to set
	 */
	public void setBillingSubscriberId(String billingSubscriberId) {
		recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID, billingSubscriberId);
	}

	/**
	 * @return billing method of the subscriber, or null if not set
	 */
	public ProductBillingMethod getBillingSubscriberBillingMethod() {
		// Returns null when absent. An unknown name makes valueOf throw IllegalArgumentException,
		// so renaming a ProductBillingMethod constant breaks values stored under the old name.
		String billingMethod = (String) recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD);
		if (billingMethod == null) {
			return null;
		}
		return ProductBillingMethod.valueOf(billingMethod);
	}

	/**
	 * @param billingSubscriberBillingMethod
	 *            of the device to set
	 */
	public void setBillingSubscriberBillingMethod(ProductBillingMethod billingSubscriberBillingMethod) {
		// Stores the constant's name so that the getter's valueOf round-trips it. The argument
		// must not be null.
		recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD,
				billingSubscriberBillingMethod.name());
	}

	/**
	 * @return packageName of the device
	 */
	public String getPackageName() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PACKAGE_NAME);
	}

	/**
	 * @param packageName
	 *            of the device to set
	 */
	public void setPackageName(String packageName) {
		recognizedHeaders.put(AgentRequestHeader.PACKAGE_NAME, packageName);
	}

	public int getOptimizationLevel() {
		// Returns 0 when absent. Text that is not an integer is logged and also read as 0, for
		// example "high" gives 0.
		if (recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL) == null) {
			return 0;
		}
		int optimizationLevel = 0;
		try {
			optimizationLevel = Integer.parseInt((String) recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
		} catch (NumberFormatException e) {
			LOGGER.error("OPTIMIZATION_LEVEL contains illegal integer value={}",
					recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
		}
		return optimizationLevel;
	}

	public void setOptimizationLevel(int optimizationLevel) {
		recognizedHeaders.put(AgentRequestHeader.OPTIMIZATION_LEVEL, Integer.toString(optimizationLevel));
	}

	public boolean isWifiPrivacy() {
		String wifiPrivacy = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_PRIVACY);
		// Only "TRUE" in any letter case counts as enabled. Absent, "FALSE" or any other text
		// gives false.
		return wifiPrivacy != null && wifiPrivacy.equalsIgnoreCase("TRUE");
	}

	/**
	 * @param enable
	 *            value of the WIFI_PRIVACY header
	 */
	public void setWifiPrivacy(boolean enable) {
		// Stored as the text "TRUE" or "FALSE" to match what the getter compares against.
		if (enable) {
			recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "FALSE");
		}
	}

	public boolean isProtectSecureWifis() {
		String secureWifis = (String) recognizedHeaders.get(AgentRequestHeader.PROTECT_SECURE_WIFIS);
		// Same rule as isWifiPrivacy: only "TRUE" in any letter case gives true.
		return secureWifis != null && secureWifis.equalsIgnoreCase("TRUE");
	}

	/**
	 * @param enable
	 *            value of the PROTECT_SECURE_WIFIS header
	 */
	public void setProtectSecureWifis(boolean enable) {
		if (enable) {
			recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "FALSE");
		}
	}

	public boolean isSafeWebEnabled() {
		String safeWeb = (String) recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_ENABLED);
		// Same rule as isWifiPrivacy: only "TRUE" in any letter case gives true.
		return safeWeb != null && safeWeb.equalsIgnoreCase("TRUE");
	}

	/**
	 * @param enable
	 *            value of the SAFE_WEB_ENABLED header
	 */
	public void setSafeWebEnabled(boolean enable) {
		if (enable) {
			recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "FALSE");
		}
	}

	public int getSafeWebLevel() {
		// Returns 0 when absent. Non-integer text is logged and read as 0.
		if (recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL) == null) {
			return 0;
		}
		int safeWebLevel = 0;
		try {
			safeWebLevel = Integer.parseInt((String) recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
		} catch (NumberFormatException e) {
			LOGGER.error("SAFE_WEB_LEVEL contains illegal integer value={}",
					recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
		}
		return safeWebLevel;
	}

	/**
	 * @param safeWebLevel
	 *            value of the SAFE_WEB_LEVEL header
	 */
	public void setSafeWebLevel(int safeWebLevel) {
		recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_LEVEL, Integer.toString(safeWebLevel));
	}

	public boolean isBondingEnabled() {
		String bondingEnabled = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_BONDING_ENABLED);
		// Same rule as isWifiPrivacy: only "TRUE" in any letter case gives true.
		return bondingEnabled != null && bondingEnabled.equalsIgnoreCase("TRUE");
	}

	/**
	 * @param enable
	 *            value of the WIFI_BONDING_ENABLED header
	 */
	public void setBondingEnabled(boolean enable) {
		if (enable) {
			recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "FALSE");
		}
	}

	public Boolean isFcmDryRun() {
		String dryRun = (String) recognizedHeaders.get(AgentRequestHeader.FCM_DRY_RUN);
		// Unlike the other flags, an absent header gives null rather than false, so callers can
		// tell "not sent" apart from "FALSE".
		if (dryRun == null)
			return null;
		return dryRun.equalsIgnoreCase("TRUE");
	}

	/**
	 * @param enable
	 *            value of the FCM_DRY_RUN header
	 */
	public void setFcmDryRun(Boolean enable) {
		// The argument is unboxed here, so it must not be null.
		if (enable) {
			recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "FALSE");
		}
	}

	/**
	 * @return dcpRolloverRealm of the device
	 */
	public String getDcpRolloverRealm() {
		return (String) recognizedHeaders.get(AgentRequestHeader.DCP_ROLLOVER_REALM);
	}

	/**
	 * @param dcpRolloverRealm
	 *            of the device to set
	 */
	public void setDcpRolloverRealm(String dcpRolloverRealm) {
		recognizedHeaders.put(AgentRequestHeader.DCP_ROLLOVER_REALM, dcpRolloverRealm);
	}

	/**
	 * returns String representation of the known headers, can be used for logging
	 *
	 * @return String
	 */

	public String recognizedHeadersToString() {
		StringBuilder recognizedHeadersBuilder = new StringBuilder();
		// Output looks like " (KEY=value) (KEY2=value)". The order follows HashMap iteration and
		// is not fixed.
		for (Map.Entry<AgentRequestHeader, Object> headerEntry : recognizedHeaders.entrySet()) {
			recognizedHeadersBuilder.append(" (").append(headerEntry.getKey()).append("=")
					.append(headerEntry.getValue()).append(")");
		}
		return recognizedHeadersBuilder.toString();
	}
}
