/*
 * Reads and changes the SMTP settings kept in the configuration's SmtpConfig section, and probes
 * the server before a change is stored. updateConfig loads the stored settings, lays the request
 * over them with defaults and field checks, then hands the result to checkServer, which opens and
 * closes one Jakarta Mail connection; the configuration is saved only if that connect succeeds.
 * isEmailAddress is the check for the sender address.
 */
package com.vmware.loginsight.api.providers.smtp;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.config.SmtpConfig;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The mail server that notifications go out through. Its settings live in the configuration's
 * SmtpConfig section.
 */
public class SMTPProvider {
    private static final SMTPProvider instance = new SMTPProvider();
    /**
     * Ten seconds, used for both the connect and the read timeout; a string because mail
     * properties take text.
     */
    private static final String TIMEOUT_MS = "10000";

    public static SMTPProvider getInstance() {
        return instance;
    }

    /**
     * Returns every stored setting except the password.
     */
    public SMTPResponse getConfig() throws ApiProvidersException {
        SmtpConfig config = ApiProvidersHelper.loadConfig(SmtpConfig.class);
        SMTPResponse response = new SMTPResponse();
        response.server = config.server;
        response.port = config.port;
        response.sslEnabled = config.sslEnabled;
        response.startTls = config.startTls;
        response.sender = config.sender;
        response.username = config.username;
        return response;
    }

    /**
     * Stores the settings once the server they name has accepted them: it greets, answers EHLO,
     * takes STARTTLS or TLS when asked, and the login when one is given. Settings the server
     * refuses are not stored.
     */
    public void updateConfig(SMTPRequest request) throws ApiProvidersException {
        SmtpConfig config = ApiProvidersHelper.loadConfig(SmtpConfig.class);
        // A TreeMap keeps the field errors sorted by name, and all of them are gathered so one 400
        // reports every bad field.
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>(new ValidationErrors().required("server").validate(request).getErrors());
        config.server = request.server == null ? "" : request.server.trim();
        // A missing flag counts as false.
        config.sslEnabled = Boolean.TRUE.equals(request.sslEnabled);
        config.startTls = Boolean.TRUE.equals(request.startTls);
        // With no port given the standard one is chosen: 465 when SSL is on, else 25, so
        // sslEnabled true with no port probes port 465 over smtps.
        config.port = request.port != null ? request.port : config.sslEnabled ? 465 : 25;
        if (config.port < 1 || config.port > 65535) {
            errors.put("port", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        config.sender = request.sender == null ? "" : request.sender.trim();
        // The sender is optional; an empty one passes, anything else must be a single address.
        if (!config.sender.isEmpty() && !isEmailAddress(config.sender)) {
            errors.put("sender", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid SMTP configuration.");
        }
        // The username is not trimmed, and a missing one turns login off in checkServer.
        config.username = request.username == null ? "" : request.username;
        // A null password keeps the stored one, so a client can resend the settings without
        // knowing it.
        if (request.password != null) {
            config.password = request.password;
        }
        // Any failure here throws before saveConfig, so refused settings are not stored.
        checkServer(config);
        ApiProvidersHelper.saveConfig(config);
    }

    private static void checkServer(SmtpConfig config) throws ApiProvidersException {
        String protocol = config.sslEnabled ? "smtps" : "smtp";
        boolean login = !config.username.isEmpty();
        Properties properties = new Properties();
        properties.setProperty("mail." + protocol + ".connectiontimeout", TIMEOUT_MS);
        properties.setProperty("mail." + protocol + ".timeout", TIMEOUT_MS);
        // Authentication is asked for only when a username is set.
        properties.setProperty("mail." + protocol + ".auth", String.valueOf(login));
        // Makes the connection fail unless the server's certificate matches the host name.
        properties.setProperty("mail." + protocol + ".ssl.checkserveridentity", "true");
        // These two always use the smtp prefix, and STARTTLS is both enabled and required when
        // asked for, so a server that can't upgrade the connection is refused.
        properties.setProperty("mail.smtp.starttls.enable", String.valueOf(config.startTls));
        properties.setProperty("mail.smtp.starttls.required", String.valueOf(config.startTls));
        // try-with-resources closes the transport right after a successful connect; the connect
        // alone is the test.
        try (Transport transport = Session.getInstance(properties).getTransport(protocol)) {
            // Without a username both login values are null, so no login is tried.
            transport.connect(config.server, config.port, login ? config.username : null, login ? config.password : null);
        } catch (MessagingException e) {
            // The message names server and port and carries the innermost cause's message, such as
            // a refused connection or a rejected login.
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Unable to use the SMTP server "
                + config.server + ":" + config.port + ": " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /** True for one plain e-mail address ("a@b.c"). */
    public static boolean isEmailAddress(String address) {
        try {
            // Strict parsing throws AddressException on text it can't read as one address; the '@'
            // check further refuses a bare local name.
            new InternetAddress(address, true).validate();
            return address.contains("@");
        } catch (AddressException e) {
            return false;
        }
    }
}
