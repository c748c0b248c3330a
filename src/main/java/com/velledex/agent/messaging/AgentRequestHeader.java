package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Headers of the agent control messages. Each has a name on the wire made from its constant's name
 * (CONTENT_LENGTH is "Content-Length"), and a value of the type that its getter reads.
 */
public enum AgentRequestHeader {
	CONTENT_LENGTH, CONTENT_TYPE, IS_ENABLED, OWNER_GUID, AGENT_GUID, AGENT_OID, AGENT_VERSION, PHONE_NUMBER,
	SPRINT_NAI, PRODUCT_BRAND, CONNECTION_TYPE, PRODUCT_ID, LICENSE_ID, BILLING_SUBSCRIBER_ID,
	BILLING_SUBSCRIBER_BILLING_METHOD, PACKAGE_NAME, OPTIMIZATION_LEVEL, WIFI_PRIVACY, PROTECT_SECURE_WIFIS,
	SAFE_WEB_ENABLED, SAFE_WEB_LEVEL, WIFI_BONDING_ENABLED, FCM_DRY_RUN, DCP_ROLLOVER_REALM, PRODUCT_CATEGORY,
	INCLUDE_INVISIBLE_LICENSE, REPORT_ONLY, PARTNER, LICENSE_EXPIRATION_DATE, VERIFICATION_TOKEN, MSISDN, BOKU_KEY,
	SUPPORTED_BILLING_METHODS, SPRINT_CLIENT_ID, SPRINT_CLIENT_SECRET, PURCHASE_DATE, BLACKLIST_CATEGORIES,
	DELETE_ACTIVE_LICENSES_BY_TOKEN, RESULT_CODE, SYSTEM_CODE, RESULT_MESSAGE, NUMBER_OF_AGENTS_TO_RETURN,
	FCM_TOKEN_STATE, ADMIN_NOTES;

	/** Header name on the wire to header. */
	public static final Map<String, AgentRequestHeader> TOKEN_MAP;

	static {
		Map<String, AgentRequestHeader> tokens = new HashMap<>();
		for (AgentRequestHeader header : values()) {
			StringBuilder token = new StringBuilder();
			for (String word : header.name().split("_")) {
				if (token.length() > 0) token.append('-');
				token.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ENGLISH));
			}
			tokens.put(token.toString(), header);
		}
		TOKEN_MAP = Collections.unmodifiableMap(tokens);
	}

	/**
	 * The header's text as the value its getter reads: an Integer for CONTENT_LENGTH and
	 * AGENT_VERSION, a Boolean for IS_ENABLED, and the text itself for the rest.
	 */
	public Object parseValue(String text) {
		switch (this) {
			case CONTENT_LENGTH:
			case AGENT_VERSION:
				return Integer.valueOf(text.trim());
			case IS_ENABLED:
				return Boolean.valueOf(text.trim());
			default:
				return text;
		}
	}
}
