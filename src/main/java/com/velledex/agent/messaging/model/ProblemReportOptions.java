/*
 * Holds free-text admin notes and the requesting user for processing a problem report; both fields
 * are package-private and stay null until set.
 */
package com.velledex.agent.messaging.model;

/**
 * Options for processing a problem report.
 */
public class ProblemReportOptions {
    String adminNotes;
    String requestingUser;

    public String getAdminNotes() {
        return adminNotes;
    }

    public void setAdminNotes(String adminNotes) {
        this.adminNotes = adminNotes;
    }

    public String getRequestingUser() {
        return requestingUser;
    }

    public void setRequestingUser(String requestingUser) {
        this.requestingUser = requestingUser;
    }
}
