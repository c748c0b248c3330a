package com.velledex.web.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a site alias into case-insensitive protocol, host and port patterns.
 */
public class SiteAliasPatterns {
	
	private static final String ALIASREGEX = "((.*)://)?([^/:]*)(:([\\d*]*))?";
	private static final Pattern ALIASPATTERN = Pattern.compile(ALIASREGEX);
	private static final int GROUP_COUNT = 5;
	private static final int PROTOCOL_GROUP = 2;
    /**
     * Used only when the protocol is "*" and no port is given.
     */
    private static final String PORT_WILDCARD = "(80|443)";
	private static final int HOST_GROUP = 3;
	private static final int PORT_GROUP = 5;
	
	private final Pattern _protocolAliasPattern;
	private final Pattern _hostAliasPattern;
	private final Pattern _portAliasPattern;
	
	/**
	 * check an alias is valid or not.
	 * @param alias the alias to be check
	 * @return true when the alias is valid, false otherwise.
	 */
	public static boolean validateAlias(String alias) {
		// An alias that does not match, for example one with a path, is checked whole as a host,
		// so its '/' makes it invalid.
		Matcher matcher = ALIASPATTERN.matcher(alias);		
		if (matcher.matches()) {
			// check against protocol, host and port separately
			if (!validateProtocolAlias(matcher.group(PROTOCOL_GROUP))) {
				return false;
			}
			if (!validateHostAlias(matcher.group(HOST_GROUP))) {
				return false;
			}
			if (!validatePortAlias(matcher.group(PORT_GROUP))) {
				return false;
			}
		} else {
			return validateHostAlias(alias);
		}
		return true;
	}
	
	private static boolean validateProtocolAlias(String protocol) {
		return true;
	}

	private static boolean validateHostAlias(String host) {
		/**
		 * letters, digits, '_', '.', '-' and '*' are valid; no leading or trailing '.' or '-'
		 */
		if (host.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*")) {
			return false;
		}
		// Rejects, for example, ".example.com" and "-example.com". The next check rejects
		// "example.com." and "example.com-".
		if (host.matches("[\\.\\-]+.*")) {
			return false;
		}
		if (host.matches(".*[\\.\\-]+")) {
			return false;
		}
		return true;
	}

	private static boolean validatePortAlias(String port) {
		return true;
	}

	/**
	 * Only '.' and '*' are translated, dots first, so the '.' added for '*' is not escaped again.
	 * "*.example.com" becomes ".*\.example\.com". Other regex characters pass through unchanged.
	 */
	private Pattern makePattern(String str) {
		if (str == null) {
			return null;			
		}
		return Pattern.compile(str
								.replaceAll("\\.", "\\\\.")
								.replaceAll("\\*", "\\.\\*"),
								Pattern.CASE_INSENSITIVE);		
	}
	
	private Pattern makePortPattern(String alias, String protocol, String str) {
		if (str == null || str.isEmpty()) {
			/**
			 * figure out the port based on protocol, if possible
			 */
			try {
				URL url = new URL(alias);
				int port = url.getPort() == -1? url.getDefaultPort() : url.getPort();
				str = Integer.toString(port);
			} catch (MalformedURLException e) {
				if (protocol != null && protocol.equals("*")) {
					/**
					 * either 80 or 443
					 */
					str = PORT_WILDCARD;
				} else {
					/**
					 * can't figure it out, treat it as ignored for now
					 */
					str = null;
				}
			}						
		}
		return makePattern(str);
	}
	/**
	 * create a SiteAliasPatterns object.
	 * @param alias
	 */
	public SiteAliasPatterns(String alias) {
		Matcher matcher = ALIASPATTERN.matcher(alias);		
		Pattern protocolPattern = null;
		Pattern hostPattern = null;
		Pattern portPattern = null;
		if (matcher.matches()) {
			protocolPattern = makePattern(matcher.group(PROTOCOL_GROUP));
			hostPattern = makePattern(matcher.group(HOST_GROUP));
			portPattern = makePortPattern(alias, matcher.group(PROTOCOL_GROUP), matcher.group(PORT_GROUP));
		} else {
			hostPattern = makePattern(alias);
		}
		
		_protocolAliasPattern = protocolPattern;
		_hostAliasPattern = hostPattern;
		_portAliasPattern = portPattern;
	}

	/**
	 * Returns the protocol pattern from the alias, or <code>null</code> if it was absent
	 * @return a Pattern representing the protocol, as a regex derived from the supplied alias
	 */
	public Pattern getProtocolAliasPattern() {
		return _protocolAliasPattern;
	}

	/**
	 * Returns the host pattern from the alias
	 * @return a Pattern representing the host, as a regex derived from the supplied alias
	 */
	public Pattern getHostAliasPattern() {
		return _hostAliasPattern;
	}

	/**
	 * Returns the port pattern from the alias, or <code>null</code> if it could not be determined
	 * @return a Pattern representing the port, as a regex derived from the supplied alias
	 */
	public Pattern getPortAliasPattern() {
		return _portAliasPattern;
	}
}
