// Stand-in for the product's outside configuration library: the section of the mail server that
// notifications are sent through.
package com.vmware.loginsight.config;

public class SmtpConfig implements IConfigSectionHandler {
    /** Host name or address of the SMTP server; empty until one is set. */
    public String server = "";
    public int port = 25;
    /** SMTP over TLS from the first byte (SMTPS). */
    public boolean sslEnabled = false;
    /** Plain connection upgraded with STARTTLS. */
    public boolean startTls = false;
    /** The From address of the mails sent. */
    public String sender = "";
    public String username = "";
    public String password = "";

    public SmtpConfig() {
    }

    public SmtpConfig(String server, int port) {
        this.server = server;
        this.port = port;
    }
}
