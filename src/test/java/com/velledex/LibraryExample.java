/*
 * Exercises four library areas in one JUnit test and prints what they return instead of asserting
 * it. These are parsing an HTTP response head, matching addresses against a CIDR range, building a
 * DNS query and parsing it back, and reading a typed control-message header. The platform and a
 * user directory for the log file are set up first.
 */
package com.velledex;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.matcher.IpAddressMatcher;
import com.velledex.utilities.Platform;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.InetHelper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.xbill.DNS.Type;

/**
 * The README's example of the library packages, called as a caller would. Run it with
 * mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class LibraryExample {
    @Test
    public void run() throws Exception {
        // First, what a caller sets up: the platform's OS, and a user directory for the log file.
        Platform.setOs(Platform.OS.WINDOWS);
        // Each run gets a fresh temporary directory with its logs subfolder made beforehand. The
        // mobo_user_dir property applies to the whole JVM and is not reset afterwards.
        File userDir = Files.createTempDirectory("mobo").toFile();
        new File(userDir, "logs").mkdirs();
        System.setProperty("mobo_user_dir", userDir.getPath());

        // The head ends with an empty line and declares Content-Length 0, so there is no body. The
        // printed line reads the status code, reason phrase and Content-Type back from the parsed
        // response.
        HttpResponse response = new HttpResponse("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n");
        System.out.println("HTTP status: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase()
                + ", Content-Type: " + response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE));

        IpAddressMatcher range = new IpAddressMatcher("10.0.0.0/8");
        System.out.println("10.1.2.3 in 10.0.0.0/8: " + range.matches(InetAddress.getByName("10.1.2.3"))
                + ", 11.0.0.1: " + range.matches(InetAddress.getByName("11.0.0.1")));

        // toWire gives the query in DNS wire format; its byte length is printed, and
        // parseDnsQueries reads the same bytes back.
        byte[] query = InetHelper.createNewQuery("example.com", Type.AAAA).toWire();
        System.out.println("DNS query of " + query.length + " bytes, parsed back: " + InetHelper.parseDnsQueries(query));

        ClientControlMessage message = new ClientControlMessage();
        // TOKEN_MAP maps the wire name Agent-Version to AGENT_VERSION, whose parseValue reads the
        // text 12 as the Integer 12.
        message.putHeader(AgentRequestHeader.TOKEN_MAP.get("Agent-Version"), "12");
        System.out.println("Control message header Agent-Version: " + message.getAgentVersion());
    }
}
