// Stand-in for the product's outside configuration library: the mail server (SMTP) that
// notifications are sent through, and the sender they come from.
package com.vmware.loginsight.config;

public class SmtpConfig implements IConfigSectionHandler {
    private String server = "localhost";
    private int port = 25;
    private boolean sslEnabled = false;
    private boolean starttlsEnabled = false;
    private String sender = "noreply@localhost";
    /** Sign in to the server only when a login is set. */
    private String login = "";
    private String password = "";

    public SmtpConfig() {
    }

    public SmtpConfig(String server, int port) {
        this.server = server;
        this.port = port;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public boolean getSslEnabled() {
        return sslEnabled;
    }

    public boolean getStarttlsEnabled() {
        return starttlsEnabled;
    }

    public String getSender() {
        return sender;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
