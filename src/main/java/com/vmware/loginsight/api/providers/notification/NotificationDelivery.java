/*
 * Delivers one notification over two channels and returns one failure entry per thing that went
 * wrong, so an empty list means every send succeeded. deliver reads the SMTP section only when
 * there are addresses and sends them all one message, then looks each webhook id up in
 * NotificationWebhookConfigProvider and posts the payload's JSON text to each of its URLs.
 * sendEmail and postWebhook turn every exception into a NotificationResponse, so one failing
 * target never stops the others.
 */
package com.vmware.loginsight.api.providers.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.notifications.NotificationResponse;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Sends one notification (an alert's or a report's) for real: an e-mail to each address through
 * the SMTP server of the SmtpConfig section, and a JSON POST to each URL of each webhook (by id,
 * from the webhook configuration). Nothing is retried; every failed delivery is answered.
 */
public class NotificationDelivery {
    /**
     * 15 seconds, used as both connect and read timeout for SMTP and for each webhook post.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    public static List<NotificationResponse> deliver(String subject, String text, JsonNode payload,
            Collection<String> emails, Collection<UUID> webhookIds) {
        List<NotificationResponse> failures = new ArrayList<>();
        if (!emails.isEmpty()) {
            // All addresses go in one message, so one refusal yields a single failure naming the
            // whole comma-joined list.
            NotificationResponse failure = sendEmail(ConfigReader.getConfigSection(SmtpConfig.class), emails,
                subject, text);
            if (failure != null) {
                failures.add(failure);
            }
        }
        for (UUID id : webhookIds) {
            List<String> urls;
            try {
                urls = NotificationWebhookConfigProvider.getInstance().getWebhook(id).getUrls();
            } catch (ApiProvidersException e) {
                // An unknown id becomes a failure entry and delivery moves on to the next id.
                failures.add(new NotificationResponse("webhook", id.toString(), "No webhook has this id."));
                continue;
            }
            // A webhook without URLs is skipped without a failure.
            for (String url : urls == null ? new ArrayList<String>() : urls) {
                NotificationResponse failure = postWebhook(url, payload.toString());
                if (failure != null) {
                    failures.add(failure);
                }
            }
        }
        return failures;
    }

    /** Null when the SMTP server took the message for every address. */
    private static NotificationResponse sendEmail(SmtpConfig smtp, Collection<String> emails, String subject,
            String text) {
        String target = String.join(",", emails);
        if (StringUtils.empty(smtp.server)) {
            return new NotificationResponse("email", target, "No SMTP server is configured.");
        }
        // The protocol name is part of every property key, so with SSL on the keys read
        // mail.smtps.host and so on, and the smtp ones stay unset.
        String protocol = smtp.sslEnabled ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail.transport.protocol", protocol);
        props.put("mail." + protocol + ".host", smtp.server);
        props.put("mail." + protocol + ".port", String.valueOf(smtp.port));
        // Authentication is asked for only when a user name is configured; the same test picks the
        // Transport.send overload below.
        props.put("mail." + protocol + ".auth", String.valueOf(StringUtils.notEmpty(smtp.username)));
        props.put("mail." + protocol + ".starttls.enable", String.valueOf(smtp.startTls));
        // With startTls on, STARTTLS is both enabled and required, so a server that cannot upgrade
        // the connection fails the send instead of going on in plain text.
        props.put("mail." + protocol + ".starttls.required", String.valueOf(smtp.startTls));
        props.put("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT.toMillis()));
        props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT.toMillis()));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            String sender = smtp.sender;
            // Without a configured sender the From address comes from the server name: server mx1
            // gives noreply@mx1.
            message.setFrom(new InternetAddress(StringUtils.notEmpty(sender) ? sender : "noreply@" + smtp.server));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(target));
            message.setSubject(subject, "UTF-8");
            message.setText(text, "UTF-8");
            if (StringUtils.notEmpty(smtp.username)) {
                Transport.send(message, smtp.username, smtp.password);
            } else {
                Transport.send(message);
            }
            return null;
        } catch (Exception e) {
            return new NotificationResponse("email", target, "Unable to send through " + smtp.server + ":"
                + smtp.port + ": " + e.getMessage());
        }
    }

    /** Null when the webhook answered with a 2xx status. */
    private static NotificationResponse postWebhook(String url, String json) {
        try {
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                .send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
            // Integer division keeps the hundreds digit: 204 gives 2 and succeeds, 302 gives 3 and
            // fails, as the client built here follows no redirects.
            if (response.statusCode() / 100 == 2) {
                return null;
            }
            return new NotificationResponse("webhook", url, "The webhook answered " + response.statusCode() + ".");
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return new NotificationResponse("webhook", url, "Interrupted while posting.");
        } catch (Exception e) {
            // A malformed URL also lands here, since URI.create throws IllegalArgumentException.
            return new NotificationResponse("webhook", url, "Unable to post: " + e);
        }
    }
}
