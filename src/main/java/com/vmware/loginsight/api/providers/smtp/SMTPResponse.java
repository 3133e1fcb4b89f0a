package com.vmware.loginsight.api.providers.smtp;

/**
 * The mail server settings as clients see them; the password stays on the server.
 */
public class SMTPResponse {
    String server;
    int port;
    boolean sslEnabled;
    boolean startTls;
    String sender;
    String username;
}
