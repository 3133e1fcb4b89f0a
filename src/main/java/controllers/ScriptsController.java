/*
 * Runs an uploaded, signed script package on one cluster node or on every node, and returns the
 * exit code and captured output. When the node token is not the local daemon's, the request is
 * forwarded over HTTPS to the other node with the untouched raw body. The cluster-wide call posts
 * the same body to each daemon's node endpoint and collects the results by token. On the node that
 * runs the script, the body is written to a temporary directory and extracted with tar, then
 * validatePackage checks it before the driver program runs with the query parameters as arguments.
 * The directory is removed afterwards whether these steps succeed or throw.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.ScriptResponse;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class ScriptsController extends APIController {
	protected final static Logger logger = CustomLogger.getLogger(APIController.class);

	/**
	 * Both names are fixed: validatePackage requires exactly these two files in the package root
	 * and exempts them from the checksum list and from the extra-file check.
	 */
	protected final static String CERT_FILE = "VMware-vRealize-Log-Insight.cert";
	protected final static String MANIFEST_FILE = "VMware-vRealize-Log-Insight.mf";
    /**
     * Query parameters in this set are read by the endpoint itself and are skipped when building
     * the driver's arguments; timeout is the per-run limit in seconds.
     */
    protected final static Set<String> RESERVED_PARAMETERS
            = new TinySet<>("timeout");

	/**
	 * Compares nodeGuid with the current host's daemon token: on a match the script runs here,
	 * otherwise the raw body and timeout go to the other node's scripts/nodes/local path on its
	 * secure port. Validation and execution therefore always happen on the node that runs the
	 * script.
	 */
	@Authentication.Restriction(
			permission = "CLUSTER",
			access = Capability.Access.EDIT
	)
	public Result executeScriptOnNode(Http.Request request, String nodeGuid, Long timeout) throws ApiProvidersException,
            NoSuchAlgorithmException, IOException, MissingConfigurationException, DistributedConfigException {
        ApiServerConfig apiConfig = APIConfigManager.getInstance().getApiConfig();
        DistributedConfig distributedConfig = APIConfigManager.getInstance().getConfiguration(DistributedConfig.class);
        if (nodeGuid.equals(distributedConfig.getDaemonForCurrentHost().getToken())) {
            return executeScript(request, timeout);
        } else {
            ApiClient client = new ApiClient(
                    apiConfig,
                    Capability.fromPermission(
                            "CLUSTER",
                            Capability.Access.EDIT),
                    // We get the host of the other node and we connect to it on the secure port
                    NetUtils.httpsURL(
                            distributedConfig.getDaemonForToken(nodeGuid).getHost(),
                            apiConfig.getServerSecurePort()
                    )
            );
            try {
                // The remote ScriptResponse is returned as received; only ApiException is
                // translated below, so other failures propagate unchanged.
                return ok(client.request(ScriptResponse.class, "POST", String.format("scripts/nodes/local?timeout=%d", timeout),
                        getRawBody(request)));
            } catch (ApiException e) {
                // Keeps the remote node's HTTP status, so a 400 caused by a bad package on the
                // other node reaches the caller as a 400.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.fromStatusCode(e.getStatusCode()),
                        e.getMessage());
            }
        }
    }

	/**
	 * Checks an extracted package and returns the NAME from its manifest; every failure throws a
	 * BAD_REQUEST ApiProvidersException. The checks run in order: the certificate names the
	 * manifest and carries a hex signature, openssl verifies that signature over the manifest,
	 * each CHECKSUMS entry is compared with the file's SHA-1, and no other files may be present.
	 */
	protected static String validatePackage(File scriptDir) throws ApiProvidersException, NoSuchAlgorithmException {
		// Validate package
		File cert = new File(scriptDir, CERT_FILE);
		if (!cert.exists()) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Missing certificate.");
		}
		String signature;
		try {
			// The first line of the certificate has the form:
			// SHA1(manifestFileName)= value
			signature = FileUtils.getFileAsString(cert).split("\n")[0];
		} catch (IOException e) {
			logger.error("Failed to read certificate.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Failed to read certificate.");
		}
		// matches() needs the whole line, so SHA1(a.mf)= 3fa0 gives group 1 a.mf and group 2 3fa0,
		// while a trailing carriage return or a missing space after = fails.
		Matcher matcher = Pattern.compile("SHA1\\(([^\\)]+)\\)= ([a-fA-F0-9]+)").matcher(signature);
		if (!matcher.matches()) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Missing or malformed manifest in certificate");
		}
		String manifestFileName = matcher.group(1);
		String manifestFileSignature = matcher.group(2);
		if (!manifestFileName.equals(MANIFEST_FILE)) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"The manifest file name must equal " + MANIFEST_FILE);
		}

		// Verify that manifest file exists
		File manifest = new File(scriptDir, manifestFileName);
		if (!manifest.exists()) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Missing manifest.");
		}

		// Extract signature from certificate file
		File digest = new File(scriptDir, "digest");
		try {
			try (FileOutputStream os = new FileOutputStream(digest)) {
				os.write(Hex.decodeHex(manifestFileSignature.toCharArray()));
			}
		} catch (IOException | DecoderException e) {
			logger.error("Failed to copy signature.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Failed to copy signature.");
		}

		// Verify manifest signature using public key
		ProcessExecutor validator = new ProcessExecutor(MaskedCommand.fromList("openssl", "dgst", "-sha1",
			"-verify", FileManager.getUnsafeLocationInApplication(IInstallationNames.PACKAGE_VERIFICATION_KEY),
			"-signature", digest.getAbsolutePath(), manifest.getAbsolutePath()), true);
		try {
			int result = validator.startProcessAndWait();
			if (result != 0) {
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					"Invalid signature.");
			}
		} catch (IOException e) {
			logger.error("Failed to validate signature.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Failed to validate signature.");
		}

		// No longer need digest
		digest.delete();

		// Read manifest
		ObjectNode manifestNode;
		try {
			manifestNode = JsonUtils.parseToObject(FileUtils.getFileAsString(manifest));
		} catch (IOException e) {
			logger.error("Failed to read manifest", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Failed to read manifest.");
		}
		String scriptName = manifestNode.get("NAME").asText();
		if (StringUtils.empty(scriptName)) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
				"Script manifest missing NAME.");
		}
		JsonNode checksums = manifestNode.get("CHECKSUMS");

		// Verify checksum
		Set<File> validFiles = new HashSet<>();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Each listed file must exist and match; a file that cannot be read is reported as a
		// checksum failure for that file.
		for (JsonNode checksum : checksums) {
			// Entry names resolve against the package directory, so an entry such as bin/run
			// points into a subdirectory; every resolved file is remembered for the extra-file
			// check.
			File file = new File(scriptDir, checksum.get("FILE_NAME").asText());
			validFiles.add(file);
			String expectedHash = checksum.get("CHECKSUM").asText();
			sha1.reset();
			try {
				sha1.update(FileUtils.getFileAsByteArray(file));
			} catch (IOException e) {
				logger.error("Checksum failed for file " + file, e);
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						"Checksum failed for file " + file);
			}
			// encodeHexString yields lowercase hex and equals is case-sensitive, so an expected
			// checksum written in uppercase does not match.
			String calculatedHash = Hex.encodeHexString(sha1.digest());
			if (!expectedHash.equals(calculatedHash)) {
				logger.error(String.format("Invalid checksum for file %s. Found %s expected %s", file.getAbsolutePath(),
						calculatedHash, expectedHash));
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						String.format("Invalid checksum for file %s. Found %s expected %s", file.getAbsolutePath(),
						calculatedHash, expectedHash));
			}
		}

		// Verify that there are no extra files
		for (File file : FileUtils.listDescendants(scriptDir)) {
			file = file.getAbsoluteFile();
			if (!file.equals(manifest) && !file.equals(cert) && !validFiles.contains(file)) {
				logger.error(String.format("Found unexpected file: %s", file));
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						String.format("Found unexpected file: %s", file));
			}
		}
		return scriptName;
	}

	/**
	 * Builds the driver command from the query string first, then stores, extracts and validates
	 * the package, and finally runs driver inside it. It returns the exit code with stdout and
	 * stderr as strings.
	 */
	@Authentication.Restriction(
			permission = "CLUSTER",
			access = Capability.Access.EDIT
	)
   public Result executeScript(Http.Request request, Long timeout) throws ApiProvidersException, IOException, NoSuchAlgorithmException {
		// Create temporary directory to store package
		File scriptDir = FileUtils.createTempDirectory("script");
		try {
            // The program run is always driver in the package root; because of the extra-file
            // check it must be listed with a matching checksum like every other file.
            MaskedCommand command = MaskedCommand.fromList(new File(scriptDir, "driver").getAbsolutePath());
            for(Map.Entry<String, String[]> e : request.queryString().entrySet()) {
                // Pass the script parameters from the HTTP request to the script
                // as key=value arguments, e.g. ?x=1&y=2 becomes
                // <packageDirectory>/driver x=1 y=2
                if (RESERVED_PARAMETERS.contains(e.getKey())) {
                    continue;
                }
                // A key with several values becomes one argument joined by StringUtils.join, and a
                // key with no values is passed alone without =.
                if (e.getValue().length > 0) {
                    command.add(e.getKey() + "=" + StringUtils.join(Arrays.asList(e.getValue())));
                } else {
                    command.add(e.getKey());
                }
            }
            // Store package
			File scriptPackage = new File(scriptDir, "package.script");
			try (FileOutputStream os = new FileOutputStream(scriptPackage)) {
				os.write(getRawBody(request));
			}

			// Unzip whole package
			ProcessExecutor tarXzf = new ProcessExecutor(MaskedCommand.fromList("tar", "xzf", scriptPackage.getAbsolutePath()), true);
			tarXzf.setWorkingDir(scriptDir);
			// If extraction fails, files are missing, and validatePackage below reports it, for
			// instance as a missing certificate.
			tarXzf.startProcessAndWait();

			// Removing the archive before validation keeps the extra-file check from rejecting it.
			scriptPackage.delete(); // Not needed anymore

			// validate the package
			String scriptName = validatePackage(scriptDir);
			// "driver" should be the name of the executable/script we need to run.
			ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
			ByteArrayOutputStream stdErr =  new ByteArrayOutputStream();
			// Command will be of the format <packageDirectory>/driver ...
			ProcessExecutor executor = new ProcessExecutor(new PrintStream(stdOut), new PrintStream(stdErr), command);
			// Set the working directory to the directory that contains all the contents of package.
			executor.setWorkingDir(scriptDir);
			ScriptResponse response = new ScriptResponse();

			logger.info(String.format("Executing script \"%s\" in %s with command %s", scriptName,
					scriptDir.getAbsolutePath(), command));
			// The timeout is in seconds and is multiplied by 1000 ms, so 30 becomes a 30000 ms
			// limit.
			response.exitCode = executor.startProcessAndWait(timeout * TimeUnit.SECONDS.toMillis(1));
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			response.stdOut = stdOut.toString();
			response.stdErr = stdErr.toString();
			return ok(response);
		} finally {
			// Cleanup
			FileUtils.deleteFile(scriptDir);
		}
	}

	/**
	 * Posts the raw package to each daemon in turn and stores every node's result under its token.
	 * A node that fails is recorded with its status and message instead of stopping the loop, so
	 * the reply is 200 whenever the loop finishes.
	 */
	@Authentication.Restriction(
			permission = "CLUSTER",
			access = Capability.Access.EDIT
	)
	public Result executeScriptClusterWide(Http.Request request, Long nodeTimeout)
			throws MissingConfigurationException, DistributedConfigException, MalformedURLException {
		DistributedConfig distributedConfig = APIConfigManager.getInstance().getConfiguration(DistributedConfig.class);
		ApiServerConfig apiConfig = APIConfigManager.getInstance().getApiConfig();
        ScriptResponse.AggregatedScriptResponse aggregatedScriptResponse = new ScriptResponse.AggregatedScriptResponse();
		List<DaemonInfo> daemons = distributedConfig.getDaemons();
		for (DaemonInfo daemonInfo : daemons) {
			String host = daemonInfo.getHost();
			// If we have one daemon (i.e. standalone) and the host is empty we use this node's IP
			if (daemons.size() == 1 && StringUtils.empty(host)) {
				host = NetUtils.getIPForCurrentHost();
			}

            ApiClient client = new ApiClient(
                    apiConfig,
                    Capability.fromPermission(
                            "CLUSTER",
                            Capability.Access.EDIT),
                    NetUtils.httpsURL(host, apiConfig.getServerSecurePort())
            );

            try {
                // Targets the daemon's own token path, so the receiving node finds its own token
                // and runs the script locally instead of forwarding it again.
                ScriptResponse response = client.request(ScriptResponse.class, "POST",
                        String.format("scripts/nodes/%s?timeout=%d", daemonInfo.getToken(), nodeTimeout),
                        getRawBody(request));
                // Remote successes carry no status of their own, so 200 is set here to match the
                // statusCode field of the failure entries.
                response.statusCode = Http.Status.OK;
                aggregatedScriptResponse.addResponse(daemonInfo.getToken(), response);
            } catch ( ApiException e) {
				ScriptResponse response = new ScriptResponse();
				response.statusCode = e.getStatusCode();
				response.statusMessage = e.getMessage();
				// Failing nodes get a response carrying only the error status and message.
				aggregatedScriptResponse.addResponse(daemonInfo.getToken(), response);
            }
        }
		return ok(aggregatedScriptResponse);
	}
}
