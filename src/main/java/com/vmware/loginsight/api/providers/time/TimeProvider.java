/*
 * Reads the server clock, reads and saves the NTP server list, and tests servers by querying each
 * over UDP. checkServers guards both saving and testing, so query only gets entries that SERVER
 * matched. A test asks the servers one after another, each with a five-second timeout.
 */
package com.vmware.loginsight.api.providers.time;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.TimeConfig;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * The server's time and the NTP servers the cluster keeps time by, kept in the time configuration
 * section. A test really asks each server for the time.
 */
public class TimeProvider {
    private static final TimeProvider instance = new TimeProvider();
    /**
     * Group 1 is the host, made of letters, digits, dots, underscores or hyphens; group 2 is the
     * optional port. For example, "clock1:124" gives host clock1 and port 124. Colons anywhere
     * else, as in IPv6 addresses, don't match.
     */
    private static final Pattern SERVER = Pattern.compile("([A-Za-z0-9._-]+)(?::(\\d{1,5}))?");
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** The server's clock, in milliseconds since 1970-01-01 UTC. */
    public static class Time {
        public long time;
    }

    /** What one server answered: its stratum and how far this clock is off from it, or why it did not answer. */
    public static class NtpServerResult {
        public String server;
        public boolean reachable;
        public Integer stratum;
        public Long offsetMillis;
        public String message;
    }

    public static class NtpTestResponse {
        public List<NtpServerResult> results = new ArrayList<>();
    }

    public static TimeProvider getInstance() {
        return instance;
    }

    public Time getTime() {
        Time time = new Time();
        time.time = System.currentTimeMillis();
        return time;
    }

    public TimeRequest getNTPConfiguration() throws ApiProvidersException {
        TimeRequest response = new TimeRequest();
        response.ntpServers = loadConfig().getNtpServers();
        return response;
    }

    /**
     * Synchronized so two saves don't interleave their load and save of the time section.
     */
    public synchronized void setNTPConfig(TimeRequest request) throws ApiProvidersException {
        checkServers(request);
        TimeConfig config = loadConfig();
        // An empty list passes checkServers and is stored as is.
        config.setNtpServers(request.ntpServers);
        ApiProvidersHelper.saveConfig(config);
    }

    public NtpTestResponse testNtpServers(TimeRequest request) throws ApiProvidersException {
        checkServers(request);
        // Unlike saving, a test needs at least one server.
        if (request.ntpServers.isEmpty()) {
            throw badRequest("Name at least one NTP server to test.");
        }
        NtpTestResponse response = new NtpTestResponse();
        // Servers are asked in turn, so three silent ones keep the request waiting for at least
        // fifteen seconds.
        for (String server : request.ntpServers) {
            response.results.add(query(server));
        }
        return response;
    }

    private static NtpServerResult query(String server) {
        NtpServerResult result = new NtpServerResult();
        result.server = server;
        Matcher matcher = SERVER.matcher(server);
        // matches() must run before group() can be read; checkServers already proved the entry
        // matches.
        matcher.matches();
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT);
        try {
            client.open();
            int port = matcher.group(2) == null ? NtpV3Packet.NTP_PORT : Integer.parseInt(matcher.group(2));
            TimeInfo info = client.getTime(InetAddress.getByName(matcher.group(1)), port);
            // computeDetails works out the offset and delay from the packet timestamps, so
            // getOffset is read only after it.
            info.computeDetails();
            result.reachable = true;
            result.stratum = info.getMessage().getStratum();
            result.offsetMillis = info.getOffset();
        } catch (Exception e) {
            // Any failure, from an unknown host to the timeout, leaves reachable false and stratum
            // and offset null.
            result.message = "No answer: " + e.getMessage();
        } finally {
            client.close();
        }
        return result;
    }

    private static void checkServers(TimeRequest request) throws ApiProvidersException {
        if (request == null || request.ntpServers == null) {
            throw badRequest("The request needs its list of ntpServers.");
        }
        for (String server : request.ntpServers) {
            Matcher matcher = server == null ? null : SERVER.matcher(server);
            // \d{1,5} lets 99999 through, so the range is checked here. A null entry is reported
            // as "null".
            if (matcher == null || !matcher.matches() || matcher.group(2) != null && Integer.parseInt(matcher.group(2)) > 65535) {
                throw badRequest("\"" + server + "\" is not a host name or address with an optional :port.");
            }
        }
    }

    /**
     * This returns rather than throws, so callers write throw badRequest(...).
     */
    private static ApiProvidersException badRequest(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, message);
    }

    private static TimeConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(TimeConfig.class);
    }
}
