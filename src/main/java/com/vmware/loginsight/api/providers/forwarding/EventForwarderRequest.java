package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A forwarder configuration as a client sends it: where events go (serverType, host, port) and how
 * (protocol, formats, SSL, credentials). Fields a client leaves out stay null; the provider fills in
 * the defaults. Public fields, so both the API's field mapper and a plain ObjectMapper see them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventForwarderRequest {
    public String name;
    /** LOG_INSIGHT_SERVER (the default), SYSLOG or HTTP. */
    public String serverType;
    public String host;
    public Integer port;
    /** udp, tcp or tcps; syslog uses udp when none is given. */
    public String protocol;
    public String transferFormat;
    public String messageFormat;
    public String transferProtocol;
    public Boolean usingSsl;
    public String userName;
    /** Taken from requests but never written back to a client. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String password;
    public Boolean websocket;

    /** Copies the fields this request sets onto target, for a partial change. */
    void copySetFieldsTo(EventForwarderRequest target) {
        if (name != null) target.name = name;
        if (serverType != null) target.serverType = serverType;
        if (host != null) target.host = host;
        if (port != null) target.port = port;
        if (protocol != null) target.protocol = protocol;
        if (transferFormat != null) target.transferFormat = transferFormat;
        if (messageFormat != null) target.messageFormat = messageFormat;
        if (transferProtocol != null) target.transferProtocol = transferProtocol;
        if (usingSsl != null) target.usingSsl = usingSsl;
        if (userName != null) target.userName = userName;
        if (password != null) target.password = password;
        if (websocket != null) target.websocket = websocket;
    }
}
