package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderProvider;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderRequest;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderRequestBatch;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * @api {get} /forwarders Event Forwarding Configuration Management APIs
 * @apiGroup Forwarder
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.VIEW)
public class EventForwarderController extends APIController {
	/**
	 * One provider instance is shared by all requests. The class-level restriction requires
	 * FORWARDING:VIEW, and each changing action raises it to EDIT.
	 */
	private static final EventForwarderProvider provider = EventForwarderProvider.getInstance();

	/**
	 * @api {get} /forwarders Get all configured forwarders
	 * @apiName GetAllForwarders
	 * @apiDescription Gets details of all forwarders and returns an array of forwarder configurations. If none were configured, an empty array is returned.
	 *
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:VIEW
	 *
	 * @apiSuccessExample {json} Success Response:
	 *     {
	 *         "forwarders": [
	 *             {
	 *                 "id": "LogInsightServer-19c17cd4-55de-4cc7-a65d-0a3ad5e5d14f-1504026776810",
	 *                 "name": "Operations Center",
	 *                 "host": "<host>",
	 *                 "port": 9000,
	 *                 "serverType": "LOG_INSIGHT_SERVER",
	 *                 "ssl": {
	 *                     "enabled": true,
	 *                     "cert": "ssl-cert-opsCenter",
	 *                     "key": "ssl-key-opsCenter",
	 *                     "carry_client_cert": false
	 *                 },
	 *                 "connections": 1,
	 *                 "senders": 6
	 *             },
	 *             {
	 *                 "id": "LogInsightServer-af7534c6-660e-4126-9b4e-17af08d7981d-1504026829104",
	 *                 "name": "ingestionServer UDP",
	 *                 "host": "<host>",
	 *                 "port": 114,
	 *                 "serverType": "LOG_INSIGHT_SERVER",
	 *                 "ssl": false,
	 *                 "connections": 1,
	 *                 "senders": 0
	 *             },
	 *             {
	 *                 "id": "SYSLOG-10de07f3-0e6a-4f26-9062-15515713f6d3-1504026829302",
	 *                 "name": "ingestionServer TCP",
	 *                 "host": "<host>",
	 *                 "port": 514,
	 *                 "protocol": "tcp",
	 *                 "transferFormat": "CONTENT_RFC_5424",
	 *                 "serverType": "SYSLOG",
	 *                 "ssl": false,
	 *                 "connections": 1,
	 *                 "senders": 0
	 *             }
	 *         ]
	 *     }
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.VIEW)
	public Result getAll() throws ApiProvidersException {
		ObjectNode forwardersJson = JsonUtils.newObject();
		// Converts the provider's result into a JSON array under "forwarders". With nothing
		// configured, the value is an empty array.
		forwardersJson.set("forwarders", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));

		return ok(forwardersJson);
	}

	/**
	 * @api {get} /forwarders/:id Get details of a forwarder
	 * @apiName GetForwarder
	 * @apiDescription Gets details of the configuration of a specific forwarder that is identified by its ID
	 *
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:VIEW
	 *
	 * @apiParamExample {string} Parameter Example:
	 *     LogInsightServer-19c17cd4-55de-4cc7-a65d-0a3ad5e5d14f-1504026776810
	 *
	 * @apiParam {string} :id A unique string that was generated when the forwarder was added.
	 *
	 * @apiSuccessExample {json} Success Response:
	 *     {
	 *         "id": "LogInsightServer-19c17cd4-55de-4cc7-a65d-0a3ad5e5d14f-1504026776810",
	 *         "name": "Operations Center",
	 *         "host": "<host>",
	 *         "port": 9000,
	 *         "serverType": "LOG_INSIGHT_SERVER",
	 *         "ssl": {
	 *             "enabled": true,
	 *             "cert": "ssl-cert-opsCenter",
	 *             "key": "ssl-key-opsCenter",
	 *             "carry_client_cert": false
	 *         },
	 *         "websocket": false
	 *     }
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.VIEW)
	public Result getById(String forwarderId) throws ApiProvidersException {
    	// The response body is whatever the provider returns for this id.
    	return ok(provider.getById(forwarderId));
    }


	/**
	 * @api {post} /forwarders/multiple Add a batch of server configurations
	 * @apiName AddForwarders
	 * @apiGroup Forwarder
	 * @apiDescription Adds one or more event forwarder.
	 *
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:EDIT
	 *
	 * @apiParam (body) {Object[]} body &nbsp; A JSON object containing a list of WithdNamed forwarder configurations
	 * @apiParam (request body) {String="LOG_INSIGHT_SERVER","SYSLOG","HTTP"} [serverType=LOG_INSIGHT_SERVER}] Server type
	 * @apiParam (request body) {String} host IP address or host name of the server receiver
	 * @apiParam (request body) {Number} [port] Port of the receiver server
	 * @apiParam (request body) {String="udp","tcp","tcps"} [protocol=udp] Transport protocol
	 * @apiParam (request body) {String="standard","content"} [transferFormat=content] Transfer format
	 * @apiParam (request body) {String="CONTENT_V1","CONTENT_RFC_5424"} [messageFormat=CONTENT_V1] Message format
	 * @apiParam (request body) {String="TEXT_V1","JSON_V1"} [transferProtocol=TEXT_V1] Transfer protocol
	 * @apiParam (request body) {Object="SASL PLAIN","HTTPS"} [usingSsl] To use a secure connection, pass in a valid SSL certificate, and private key
	 * @apiParam (request body) {String} usingSsl.cert ssl certificate
	 * @apiParam (request body) {String} usingSsl.key SSL private key
	 * @apiParam (request body) {Boolean} [usingSsl.carry_client_cert] Whether to carry client certificate
	 * @apiParam (request body) {String} [userName]
	 * @apiParam (request body) {String} [password]
	 * @apiParam (request body) {Boolean="true","false"} [websocket] If the parameter "viewer" is true, the parameter is required. Never specify this parameter for an invalid server type.
	 *
	 * @apiParamExample {json} Add Syslog 557 Server Forwarder:
	 *     {
     *         "host": "<host>",
     *         "port": 557
     *     }
	 *
	 * @apiParamExample {json} Adds Log Insight 558 server Forwarder:
	 * 		[
	 *         {
     *           "name": "forwarder name",
     *           "host": "<host>",
     *           "port": 558,
     *           "ssl_enabled": true,
     *           "ssl_cert": "[ssl certificate]",
     *           "ssl_key": "[key]",
     *           "ssl_carry_client_cert": false,
     *       },
	 *         "...",
	 *     ]
	 *     
	 *     NOTE: Partial success MUST be handled at the client code. The absence of ID indicates the failure of a specific request.
	 *
	 * @apiSuccessExample {json} Success Response :
	 *     {
	 *         "created": [
	 *             {
	 *                 "name": "1540525263469:3030",
	 *                 "serverType": "SYSLOG",
	 *                 "host": "<host>",
	 *                 "port": 3030,
	 *                 "protocol": "udp",
	 *                 "transferFormat": "CONTENT_V1",
	 *                 "creationTime": 1540525263469,
	 *                 "id": "SYSLOG-a4e4af81-3268-42c8-8e0b-0a1c54e8d370-1540525263469",
	 *                 "usingSsl": false
	 *             }
	 *         ],
	 *         "multistatus": [
	 *             {
	 *                 "request": {
	 *                     "host": "<host>",
	 *                     "port": 3131,
	 *                     "protocol": "udp",
	 *                     "transferFormat": "CONTENT_V1"
	 *                 },
	 *                 "code": "400",
	 *                 "response": {
	 *                     "error_code": 151002,
	 *                     "error_message": "Invalid request to add forwarder.",
	 *                     "error_details": {
	 *                         "error_code": 53002,
	 *                         "error_message": "Invalid request: Either server type or transport protocol is not provided."
	 *                     }
	 *                 }
	 *             }
	 *         ]
	 *     }
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.EDIT)
	public Result addBatch(Http.Request request) throws ApiProvidersException {
		EventForwarderRequestBatch requestBatch = parseBody(request, EventForwarderRequestBatch.class);
		BatchConfigResponse response = provider.addBatch(requestBatch, getUser(request));
		// The whole BatchConfigResponse, created entries and their IDs included, goes back: 201
		// when no entry failed, otherwise Multi-Status, so clients must read multistatus.
		if(response.getMultistatus().isEmpty()){
			return created(response);
		}
		return status(ResponseCode.MULTI_STATUS.getValue(), response);
	}

	/**
	 * @api {post} /forwarders Create a forwarder
	 * @apiName CreateForwarder
	 * @apiDescription Creates an event forwarder and returns the forwarder ID
	 *
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:EDIT
	 *
	 * @apiParamExample {json} Syslog 557 server Forwarder APIs:
	 *     {
	 *         "host": "<host>",
	 *         "port": 557
	 *     }
	 *
	 * @apiParamExample {json} Log Insight 558 server Forwarder APIs:
	 *     {
	 *         "name": "forwarder name",
	 *         "host": "<host>",
	 *         "port": 558,
	 *         "sslEnabled": true,
	 *         "sslCert": "[ssl certificate]",
	 *         "sslKey": "[key]",
	 *         "ssl_carry_client_cert": false,
	 *     }
	 *
	 * @apiParam (body) {String="LOG_INSIGHT_SERVER","SYSLOG","HTTP"} [serverType=LOG_INSIGHT_SERVER}] Server type
	 * @apiParam (request body) {String} host IP address or host name of the server receiver
	 * @apiParam (request body) {Number} [port] Port of the receiver server
	 * @apiParam (request body) {String="udp","tcp","tcps"} [protocol=udp] Transport protocol
	 * @apiParam (request body) {String="standard","content"} [transferFormat=content] Transfer format
	 * @apiParam (request body) {String="CONTENT_V1","CONTENT_RFC_5424"} [messageFormat=CONTENT_V1] Message format
	 * @apiParam (request body) {Object="SASL PLAIN","HTTPS"} [usingSsl] To use a secure connection, pass in a valid SSL certificate, and private key
	 * @apiParam (request body) {String} usingSsl.cert ssl certificate
	 * @apiParam (request body) {String} usingSsl.key SSL private key
	 * @apiParam (request body) {Boolean} [usingSsl.carry_client_cert=false] Whether to carry client certificate
	 * @apiParam (request body) {String} [userName]
	 * @apiParam (request body) {String} [password]
	 * @apiParam (request body) {Boolean="true","false"} [websocket] If the parameter "viewer" is true, the parameter is required. Never specify this parameter for an invalid server type.
	 *
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.EDIT)
	public Result add(Http.Request request) throws ApiProvidersException {
		EventForwarderRequest eventForwarderRequest = parseBody(request, EventForwarderRequest.class);
		// 201 with the provider's string as the body.
		return created(provider.add(eventForwarderRequest, getUser(request)));
	}

	/**
	 * @api {put} /forwarders/:id Modify a forwarder configuration 
	 * @apiName EditForwarder
	 * @apiGroup Forwarder
	 * @apiDescription Changes the field values of an existing forwarder configuration.
	 *
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:EDIT
	 *
	 * @apiParam (request body) {String="LOG_INSIGHT_SERVER","SYSLOG","HTTP"} [serverType=LOG_INSIGHT_SERVER}] Server type
	 * @apiParam (request body) {String} [host] IP address or host name of the server receiver
	 * @apiParam (request body) {Number} [port] Port of the receiver server
	 * @apiParam (request body) {String="udp","tcp","tcps"} [protocol=udp] Transport protocol
	 * @apiParam (request body) {String="standard","content"} [transferFormat=content] Standard syslog: Changes log message to match rfc3164 syslog format. Content: Retains original log formatting.
	 * @apiParam (request body) {Object="SASL PLAIN","HTTPS"} [usingSsl] To use a secure connection, pass in a valid SSL certificate, and private key
	 * @apiParam (request body) {String} usingSsl.cert ssl certificate
	 * @apiParam (request body) {String} usingSsl.key SSL private key
	 * @apiParam (request body) {Boolean} [usingSsl.carry_client_cert=false] Whether to carry client certificate
	 * @apiParam (request body) {String} [userName]
	 * @apiParam (request body) {String} [password]
	 * @apiParam (request body) {Boolean="true","false"} [websocket] If the parameter "viewer" is true, the parameter is required. Never specify this parameter for an invalid server type.
	 * @apiParamExample {json} Parameter Example:
	 *     {
	 *         "host": "<host>",
	 *         "port": 557
	 *     }
	 *
	 * 
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.EDIT)
	public Result edit(Http.Request request, String forwarderId) throws ApiProvidersException {
		EventForwarderRequest eventForwarderRequest = parseBody(request, EventForwarderRequest.class);
		// The id comes from the path, and the body is parsed into the same request type used by
		// add.
		return ok(provider.edit(forwarderId, eventForwarderRequest, getUser(request)));
	}
        /**
         * @api {put} /forwarders/replace/:id Replace a forwarder
         * @apiName ReplaceForwarder
         * @apiGroup Forwarder
         * @apiDescription Replaces an existing forwarder configuration with a new one.
         *
         * @apiPermission Authentication
         * @apiPermission FORWARDING:EDIT
         *
         * @apiParam (request body) {String="LOG_INSIGHT_SERVER","SYSLOG","HTTP"} [serverType=LOG_INSIGHT_SERVER}] Server type
         * @apiParam (request body) {String} [host] IP address or host name of the server receiver
         * @apiParam (request body) {Number} [port] Port of the receiver server
         * @apiParam (request body) {String="udp","tcp","tcps"} [protocol=udp] Transport protocol
         * @apiParam (request body) {String="standard","content"} [transferFormat=content] Standard syslog: Changes log message to match rfc3164 syslog format. Content: Retains original log formatting.
         * @apiParam (request body) {Object="SASL PLAIN","HTTPS"} [usingSsl] To use a secure connection, pass in a valid SSL certificate, and private key
         * @apiParam (request body) {String} usingSsl.cert ssl certificate
         * @apiParam (request body) {String} usingSsl.key SSL private key
         * @apiParam (request body) {Boolean} [usingSsl.carry_client_cert=false] Whether to carry client certificate
         * @apiParam (request body) {String} [userName]
         * @apiParam (request body) {String} [password]
         * @apiParam (request body) {Boolean="true","false"} [websocket] If the parameter "viewer" is true, the parameter is required. Never specify this parameter for an invalid server type.
         * @apiParamExample {json} Parameter Example:
         *     {
         *         "host": "<host>",
         *         "port": 557
         *     }
         *
         * 
         */
        @Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.EDIT)
        public Result replace(Http.Request request, String forwarderId) throws ApiProvidersException {
                EventForwarderRequest eventForwarderRequest = parseBody(request, EventForwarderRequest.class);
                return ok(provider.replace(forwarderId, eventForwarderRequest, getUser(request)));
        }

	/**
	 * @api {delete} /forwarders/:id Delete a forwarder 
	 * @apiName DeleteForwarder
	 * @apiGroup Forwarder
	 * @apiDescription Deletes an existing forwarder.
	 * 
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:EDIT
	 *
	 * @apiParamExample {string} Parameter Example:
	 *     LogInsightServer-19c17cd4-55de-4cc7-a65d-0a3ad5e5d14f-1504026776810
	 * 
	 * @apiParam {string} :id The identifier of the forwarder
	 *
	 * @apiSuccessExample {string} Success Response:
	 *     LogInsightServer-%IP-Address%
	 * 
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.EDIT)
	public Result delete(Http.Request request, String forwarderId) throws ApiProvidersException {
		return ok(provider.delete(forwarderId, getUser(request)));
	}


	/**
	 * @api {put} /forwarders/test Test connection of a log forwarder configuration
	 * @apiName TestForwarderConnection
	 * @apiDescription Tests the operation of the forwarder configuration by verifying the connection with the receiver server.
	 * 
	 * @apiPermission Authentication
	 * @apiPermission FORWARDING:VIEW
	 *
	 * @apiParam (body) {String="LOG_INSIGHT_SERVER","SYSLOG","HTTP"} [serverType=LOG_INSIGHT_SERVER}] Server type
	 * @apiParam (request body) {String} host IP address or host name of the server receiver
	 * @apiParam (request body) {Number} [port] Port of the receiver server
	 * @apiParam (request body) {String="udp","tcp","tcps"} [protocol=udp] Transport protocol
	 * @apiParam (request body) {String="standard","content"} [transferFormat=content] Standard syslog: Changes log message to match rfc3164 syslog format. Content: Retains original log formatting.
	 * @apiParam (request body) {String="CONTENT_V1","CONTENT_RFC_5424"} [messageFormat=CONTENT_V1] Message format
	 * @apiParam (request body) {Boolean} [usingSsl] To use a secure connection, pass in a valid SSL certificate, and private key
	 * @apiParam (request body) {String} [sslCert] Required only if useSsl has value of true
	 * @apiParam (request body) {String} [sslKey] Removes performance impact of encryption/decryption
	 * @apiParam (request body) {String} [userName]
	 * @apiParam (request body) {String} [password]
	 * @apiParam (request body) {Boolean="true","false"} [websocket] If the parameter "viewer" is true, the parameter is required. Never specify this parameter for an invalid server type.
	 *
	 * @apiParamExample {json} Parameter Example:
	 *     {
	 *         "host": "<host>",
	 *         "port": 557,
	 *         "protocol": "udp",
	 *         "transferFormat": "standard"
	 *     }
	 *
	 * 
	 *
	 */
	@Authentication.Restriction(permission = "FORWARDING", access = Capability.Access.VIEW)
	public Result testConnection(Http.Request request) throws ApiProvidersException {
		// Testing needs only VIEW permission, unlike add and edit, and passes no user to the
		// provider.
		EventForwarderRequest eventForwarderRequest =  parseBody(request, EventForwarderRequest.class);
		return ok(provider.test(eventForwarderRequest));
	}
}
