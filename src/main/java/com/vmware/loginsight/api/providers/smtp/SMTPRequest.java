package com.vmware.loginsight.api.providers.smtp;

/**
 * New mail server settings. A password left out keeps the stored one, since reads never show it.
 */
public class SMTPRequest {
    String server;
    Integer port;
    Boolean sslEnabled;
    Boolean startTls;
    String sender;
    String username;
    String password;
}
