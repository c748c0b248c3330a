/*
 * Typed accessors over the inherited recognizedHeaders map, plus a fixed table from request method
 * names to the class of payload each method carries. Every header value is kept as text and
 * converted on each read. Setters render values as text: booleans as "TRUE"/"FALSE", numbers via
 * toString, lists joined by commas and dates in the df pattern. The matching getters parse that
 * text back, so a value written by a setter round-trips through its getter. Nothing is cached, so
 * a header changed directly in the map is seen on the next getter call.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.agent.messaging.model.AgentFromMmc;
import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.FcmV1RequestForClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientControlMessage extends CommonControlMessage {

	/**
	 * Method names a control message can carry; each of them except fcmTopicTransaction is a key
	 * in messageClasses.
	 */
	public static final String METHOD_GET_PRODUCTS = "getProducts";
	public static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";
	public static final String METHOD_CANCEL_PRODUCT = "cancelProduct";
	public static final String METHOD_DELETE_ACTIVE_LICENSE = "deleteActiveLicense";
	public static final String METHOD_GET_ACTIVE_LICENSE = "getActiveLicense";
	public static final String METHOD_CHANGE_EXPIRATION_DATE = "changeExpDate";
	public static final String METHOD_POST_STATS = "postStats";
	public static final String METHOD_FCM_TOKEN = "fcmToken";
	public static final String METHOD_SEND_FCM_YAML = "sendFcmYaml";
	public static final String METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS = "fcmTopicTransactionsToProcess";
	public static final String METHOD_FCM_TOPIC_TRANSACTION = "fcmTopicTransaction";
	public static final String METHOD_AGENTS_FROM_MMC = "agentsFromMmc";
	public static final String METHOD_ROLLOVER_DCP_KEY = "rolloverDcpKey";
	public static final String METHOD_DELETE_AGENTS_IN_GROUP = "deleteAgentsInGroup";
	public static final String METHOD_VERIFY_GROUP_GUID = "verifyGroupGuid";
	public static final String METHOD_REQUEST_PROBLEM_REPORT = "requestProblemReport";
	public static final String METHOD_DELETE_ALL_ACTIVE_LICENSES = "deleteAllActiveLicenses";
	public static final String METHOD_REPORT_PURCHASES = "reportPurchases";
	public static final String METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST = "blacklistCategoryAvailableList";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST = "blacklistCategorySubscribedList";
	public static final String METHOD_BLACKLIST_CATEGORY_REFRESH = "blacklistCategoryRefresh";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBE = "blacklistCategorySubscribe";
	public static final String METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE = "blacklistCategoryUnsubscribe";
	public static final String METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION = "blacklistCategoryDeleteSubscription";
	public static final String METHOD_POST_WIFI_SESSIONS = "postWifiSessions";
	public static final String METHOD_POST_NETWORK_ACCESS_POINTS = "postNetworkAccessPoints";
	public static final String METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF = "clientForwardMessageToSelf";

	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
	public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
	/**
	 * Maps a method name to the class of its payload, so a caller can look up which type to read a
	 * body as. Several names share a class; for example, six methods map to
	 * ProductLicenseForClient. A name with no entry, such as fcmTopicTransaction, yields null from
	 * get.
	 */
	public static final Map<String, Class<?>> messageClasses;
	/**
	 * Per-instance formatter used by both getPurchaseDate and setPurchaseDate, so the text they
	 * exchange has the same shape. The pattern is two-digit month and day, four-digit year and
	 * 24-hour time, in the JVM default time zone since none is set.
	 */
	public final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	static {
		// Filled in a private HashMap and only then wrapped, so the published map cannot be
		// changed after class initialisation; put or remove on messageClasses throws
		// UnsupportedOperationException.
		Map<String, Class<?>> methodClasses = new HashMap<String, Class<?>>();

		methodClasses.put(METHOD_GET_PRODUCTS, ProductForClient.class);
		methodClasses.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
		methodClasses.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
		methodClasses.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
		methodClasses.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
		methodClasses.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);
		methodClasses.put(METHOD_POST_STATS, DomainStatisticResult.class);
		methodClasses.put(METHOD_FCM_TOKEN, FcmFromClient.class);
		methodClasses.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
		methodClasses.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);
		methodClasses.put(METHOD_REPORT_PURCHASES, Purchase.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		methodClasses.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);
		methodClasses.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);
		methodClasses.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);
		methodClasses.put(METHOD_AGENTS_FROM_MMC, AgentFromMmc.class);
		// A few methods carry a bare Long or String payload rather than a model object.
		methodClasses.put(METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS, Long.class);
		methodClasses.put(METHOD_ROLLOVER_DCP_KEY, AgentAuthForClient.class);
		methodClasses.put(METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF, FcmV1RequestForClient.class);
		methodClasses.put(METHOD_DELETE_AGENTS_IN_GROUP, Long.class);
		methodClasses.put(METHOD_VERIFY_GROUP_GUID, String.class);
		methodClasses.put(METHOD_REQUEST_PROBLEM_REPORT, String.class);

		messageClasses = Collections.unmodifiableMap(methodClasses);
	}

	public String getProductCategory() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
	}

	public void setProductCategory(String productCategory) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory);
	}

	/**
	 * Always writes the header, so false is stored explicitly as "FALSE" rather than removed.
	 */
	public void setIncludeInvisibleLicenses(boolean includeInvisibleLicense) {
		if (includeInvisibleLicense) {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
		}
		else {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
		}
	}

	/**
	 * An absent header, or any text other than "true" in any letter case, reads as false.
	 */
	public boolean isIncludeInvisibleLicenses() {
		String includeInvisibleLicense = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);
		return (includeInvisibleLicense != null && includeInvisibleLicense.equalsIgnoreCase("TRUE"));
	}

	/**
	 * Uses the same parsing as isIncludeInvisibleLicenses; this class offers no setter for this
	 * flag.
	 */
	public boolean isReportOnly() {
		String reportOnly = (String) recognizedHeaders.get(AgentRequestHeader.REPORT_ONLY);
		return (reportOnly != null && reportOnly.equalsIgnoreCase("TRUE"));
	}

	public String getPartner() {
		return (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
	}

	public void setPartner(String partner) {
		recognizedHeaders.put(AgentRequestHeader.PARTNER, partner);
	}

	/**
	 * An absent header yields 0 rather than null, so a caller cannot tell "not sent" from zero.
	 * Non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	public Long getLicenseExpirationDate() {
		String licenseExpirationDate = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);
		return (licenseExpirationDate == null) ? 0L : Long.parseLong(licenseExpirationDate);
	}

	public void setLicenseExpirationDate(Long licenseExpirationDate) {
		// A null argument is passed through as a null header value instead of becoming the text
		// "null".
		recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, licenseExpirationDate == null ? null : licenseExpirationDate.toString());
	}

	public String getVerificationToken() {
		return (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
	}

	public void setVerificationToken(String verificationToken) {
		recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
	}

	public String getMsisdn() {
		return (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
	}

	public void setMsisdn(String msisdn) {
		recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
	}
	
	public String getBokuKey() {
		return (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
	}

	public void setBokuKey(String bokuKey) {
		recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
	}

	/**
	 * Returns null, not an empty list, when the header is absent or empty. With two constants X
	 * and Y, "X, Y" becomes [X, Y] after trimming. Each piece must exactly match a constant name,
	 * or valueOf throws IllegalArgumentException; this includes an empty piece such as the middle
	 * of "X,,Y". The two branches agree for a single name, since split on text without a comma
	 * returns it whole. split also drops trailing empty pieces, so "X,Y," reads as [X, Y].
	 */
	public List<ProductBillingMethod> getSupportedBillingMethods() {
		String billingMethods = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);

		if (billingMethods == null || billingMethods.isEmpty()) {
			return null;
		}

		List<ProductBillingMethod> methods = new ArrayList<ProductBillingMethod>();

		if (billingMethods.contains(",")) {
			String[] billingMethodArray = billingMethods.split(",");

			for (String billingMethod : billingMethodArray) {
				methods.add(ProductBillingMethod.valueOf(billingMethod.trim()));
			}
		}
		else {
			methods.add(ProductBillingMethod.valueOf(billingMethods.trim()));
		}

		return methods;
	}

	/**
	 * A null or empty list leaves any existing header untouched instead of clearing it. Names are
	 * joined with bare commas, so [X, Y] becomes "X,Y", which getSupportedBillingMethods splits
	 * back into the same list.
	 */
	public void setSupportedBillingMethods(List<ProductBillingMethod> methodsList) {
		if (methodsList == null || methodsList.isEmpty()) {
			return;
		}
		String methods = "";
		for (ProductBillingMethod method : methodsList) {
			if (methods.length() > 0) {
				methods += ",";
			}
			methods += method.name();
		}
		recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, methods);
	}

	public String getSprintClientId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
	}

	public void setSprintClientId(String sprintClientId) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
	}

	public String getSprintClientSecret() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
	}

	public void setSprintClientSecret(String sprintClientSecret) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
	}

	/**
	 * Returns null for an absent or empty header, and also for text that does not fit the df
	 * pattern, because the ParseException is swallowed. DateFormat.parse reads from the start, so
	 * trailing text after a full match is ignored. The formatter is lenient by default, so an
	 * out-of-range field such as month 13 rolls into the next year rather than failing.
	 */
	public Date getPurchaseDate() {
		String purchaseDate = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);

		if (purchaseDate == null || purchaseDate.isEmpty()) {
			return null;
		}

		Date date = null;

		try {
			date = df.parse(purchaseDate);
		}
		catch (ParseException e) {
		}
		return date;
	}

	public void setPurchaseDate(Date purchaseDate) {
		// Formats with the same df pattern that getPurchaseDate reads, so seconds survive the
		// round trip but milliseconds are dropped.
		recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, df.format(purchaseDate));
	}

	/**
	 * Splits the same way as getSupportedBillingMethods but without validation: "x, y" gives ["x",
	 * "y"], and the inner empty piece in "x,,y" is kept as an empty string. Returns null rather
	 * than an empty list when the header is absent or empty.
	 */
	public List<String> getBlacklistCategories() {
		String blacklistCategories = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);

		if (blacklistCategories == null || blacklistCategories.isEmpty()) {
			return null;
		}

		List<String> categories = new ArrayList<String>();

		if (blacklistCategories.contains(",")) {
			String[] categoryArray = blacklistCategories.split(",");

			for (String category : categoryArray) {
				categories.add(category.trim());
			}
		}
		else {
			categories.add(blacklistCategories.trim());
		}

		return categories;
	}

	/**
	 * A null or empty list leaves the header as it is. A category that itself contains a comma is
	 * split into two on the next read.
	 */
	public void setBlacklistCategories(List<String> categoryList) {
		if (categoryList == null || categoryList.isEmpty()) {
			return;
		}
		String categories = "";
		for (String category : categoryList) {
			if (categories.length() > 0) {
				categories += ",";
			}
			categories += category;
		}
		recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, categories);
	}

	/**
	 * Follows the same "TRUE"/"FALSE" convention as the other boolean headers; an absent header
	 * reads as false.
	 */
	public boolean isDeleteByToken() {
		String isDeleteByToken = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);
		return (isDeleteByToken != null && isDeleteByToken.equalsIgnoreCase("TRUE"));
	}

	public void setDeleteByToken(boolean isDeleteByToken) {
		if (isDeleteByToken) {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
		}
		else {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
		}
	}
	
	/**
	 * An absent header reads as 0; non-numeric text makes parseInt throw NumberFormatException.
	 */
	public int getResultCode() {
		String resultCode = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);
		return (resultCode != null) ? Integer.parseInt(resultCode) : 0;
	}

	public void setResultCode(int resultCode) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, Integer.toString(resultCode));
	}

	public String getSystemCode() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
	}

	public void setSystemCode(String systemCode) {
		recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
	}

	public String getResultMessage() {
		return (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
	}

	public void setResultMessage(String resultMessage) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
	}
	
	/**
	 * Uses the same defaulting and parsing as getResultCode.
	 */
	public int getNumberOfAgentsToReturn() {
		String numberOfAgents = (String) recognizedHeaders.get(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN);
		return (numberOfAgents != null) ? Integer.parseInt(numberOfAgents) : 0;
	}

	public void setNumberOfAgentsToReturn(int numberOfAgentsToReturn) {
		recognizedHeaders.put(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN, Integer.toString(numberOfAgentsToReturn));
	}
	
	public String getFcmTokenState() {
		return (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN_STATE);
	}

	public void setFcmTokenState(String fcmTokenState) {
		recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN_STATE, fcmTokenState);
	}
	
	public void setAdminNotes(String adminNotes) {
		recognizedHeaders.put(AgentRequestHeader.ADMIN_NOTES, adminNotes);
	}
	
	public String getAdminNotes() {
		return (String) recognizedHeaders.get(AgentRequestHeader.ADMIN_NOTES);
	}
}
