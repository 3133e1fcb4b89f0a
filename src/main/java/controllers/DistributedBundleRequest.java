/*
 * Builds one support bundle for the whole cluster. processBundle asks every other node over HTTPS
 * to start its own bundle and records each returned id under the node's token. waitForAll then
 * picks a timestamped .tar.gz target and a temporary farm directory, and starts one polling task
 * per remote node to download that node's bundle into the farm. Meanwhile it adds the local
 * bundle, waits on a latch up to the configured timeout, and runs the external tar command to pack
 * the farm into the target. The request thread and the tasks share localBundles, farmDir and the
 * latch, so localBundles must be complete before any task starts, and the farm is deleted when
 * waitForAll ends.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.support.SerializableBundleRequest;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.WatermarkConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.Logger;

import play.mvc.Result;

public class DistributedBundleRequest extends SupportBundleRequest {

    /**
     * Used as the number of seconds to wait for the polling tasks to terminate after the pool is
     * shut down.
     */
    public static final int MIN_AVAILABLE_INTERVAL_SEC = 10;
    private static final String APPLIANCE_SUPPORT_BUNDLES = "appliance/support-bundles";
    private static final Logger logger = CustomLogger.getLogger(DistributedBundleRequest.class);
    /**
     * Each pair is (address, node token): the address builds the HTTPS URL, and the token is
     * compared with the current host's token and names the node's file in the farm.
     */
    public final List<Pair<String,String>> nodesIPTokens;

    /**
     * True only when globalID <= 0 and localID == 0, meaning this request must generate the local
     * bundle itself.
     */
    public final boolean needGenerateLocal;
    public final long localID;
    /**
     * Maps a node token to (address, remote bundle id); it is filled in processBundle and only
     * read after the polling tasks start.
     */
    private final Map<String, Pair<String,Long>> localBundles = new TinyMap<>();
    private final RBACUser user;
    private final long pid = SystemUtils.getProcessId();
    /**
     * Runs one CheckAvailableTask per remote node; waitForAll shuts it down either gracefully or
     * with interruption, depending on whether the latch finished.
     */
    private final ExecutorService service = Executors.newCachedThreadPool();
    private String currentNodeToken;
    /**
     * Target path of the final archive; it stays null until initCompound succeeds, and
     * addToCompound and zipCompound refuse to run while it is null.
     */
    private final AtomicReference<File> compoundFile = new AtomicReference<>();
    /**
     * Temporary directory where each node's tar file is collected before packing; it is removed in
     * waitForAll's finally block.
     */
    private File farmDir;
    /**
     * Created with one count per remote task before any task is submitted; each task counts down
     * exactly once in its finally block.
     */
    private volatile CountDownLatch allFinishedLatch = null;

    public DistributedBundleRequest(final long globalID,
                                    final long localID,
                                    final long timeout,
                                    final CompletableFuture<Result> resultFuture,
                                    final List<Pair<String,String>> nodesIPTokens,
                                    final RBACUser user) {
        super(globalID, timeout, resultFuture);
        // With a global id the local id is derived from it, for example globalID 100 gives localID
        // 101 with no local generation; otherwise localID 0 gives needGenerateLocal and id + 1,
        // while localID 7 is used as given and is not regenerated.
        if (globalID>0){
            needGenerateLocal = false;
            this.localID = globalID + 1;
        } else {
            needGenerateLocal = (localID == 0);
            this.localID = (needGenerateLocal) ? id + 1 : localID;
        }
        this.nodesIPTokens = nodesIPTokens;
        this.user = user;
    }

    @Override
    public long getGlobalID() {
        return id;
    }

    @Override
    public long getLocalID() {
        return localID;
    }

    @Override
    public void processBundle() throws Exception {
        // A null token means the distributed configuration could not be read, and the request is
        // rejected below before any node is contacted.
        currentNodeToken = getCurrentNodeToken();
        boolean currentRequested = false;

        ApiServerConfig config = APIConfigManager.getInstance().getApiConfig();

        if (currentNodeToken==null){
            throw new RuntimeException("Configuration is unknown, bundle processing rejected");
        }

        // This value is in seconds; it bounds both the latch wait and each task's polling loop.
        long allFinishedTimeout = APIConfigManager.getInstance().getApiConfig().getDistributedBundleAllFinishedTimeout();
        logger.info(String.format("Max generation time for compound bundle is %d",allFinishedTimeout));


        SerializableBundleRequest bundleRequest = new SerializableBundleRequest();
        // The same request body, with a timeout of 0, is sent to every remote node.
        bundleRequest.setTimeout(0);
        JsonNode jsonNode = new ObjectMapper().valueToTree(bundleRequest);

        for (Pair<String,String> nodeIPToken: nodesIPTokens){
            // The node whose token matches this host is not called over HTTP; it is only flagged
            // so that the local bundle is added later.
            if (!nodeIPToken.getSecond().equals(currentNodeToken)) {
            	try {
            	    String url = NetUtils.httpsURL(nodeIPToken.getFirst());
            	    
            	    ApiClient client = new ApiClient(config, new Session(user, 60), url);
            	    JsonNode response = client.jsonRequest("POST", APPLIANCE_SUPPORT_BUNDLES, jsonNode );
            	    // Nodes answering with an id <= 0 are left out; a response without "id" makes
            	    // get return null, and the resulting exception is logged by the catch below
            	    // like any other failed node.
            	    long newID = response.get("id").asLong();
            	    if (newID > 0){
            	        localBundles.put(nodeIPToken.getSecond(),new Pair<>(nodeIPToken.getFirst(), newID));
            	    }
            	} catch (Exception ex) {
            	    logger.error("Unable to request bundle from node: "+nodeIPToken.getSecond(), ex);
            	}
            } else {
                currentRequested = true;
            }
        }

        waitForAll(currentRequested,allFinishedTimeout);
        
        

    }

    /**
     * Synchronized on this request, so only one thread at a time can run the compound build for
     * it.
     */
    private synchronized void waitForAll(boolean currentRequested, long allFinishedTimeout){
        logger.info("Awaiting for all bundles to finish ...");
        try {
            // The target and farm are prepared only when there is something to collect; if
            // initCompound throws, the generic catch logs it and the finally block cleans up.
            if (currentRequested || (localBundles.size() > 0)){
                initCompound();
            }

            if (localBundles.size()>0){
                // The latch count equals the number of submitted tasks, so it reaches zero only
                // when every task has ended, whether it succeeded or failed.
                allFinishedLatch = new CountDownLatch(localBundles.size());
                for( String token : localBundles.keySet()) {
                    service.execute(new CheckAvailableTask( token, allFinishedTimeout ));
                }
            }

            boolean hasCurrent = false;
            if (currentRequested){
                try {
                    // The local bundle is generated on this thread while the remote tasks poll in
                    // parallel; a failure here only leaves hasCurrent false.
                    generateLocalBundle();
                    hasCurrent = true;
                } catch (Exception ex){
                    logger.error("Unable to get the local bundle",ex);
                }
            }
            // With no remote nodes, no latch was created, so the method must pack and return here
            // before the await below.
            if (hasCurrent && (localBundles.size()==0)){
                logger.info("No remote bundles schedulled, has current only");
                zipCompound();
                return;
            }
            // Also reached when the local bundle failed and no remote nodes were scheduled; the
            // method then returns without producing an archive.
            if (localBundles.size()==0){
                logger.warn("No bundles available.");
                return;
            }

            // Returns false if the timeout passes while some tasks are still running.
            boolean bFinished = allFinishedLatch.await(allFinishedTimeout, TimeUnit.SECONDS);
            if (bFinished){
                service.shutdown();
            } else {
                // shutdownNow interrupts tasks that are still sleeping or downloading, which sends
                // them to their catch and finally blocks.
                service.shutdownNow();
            }
            // Gives the tasks a bounded grace period to end before the farm is read and packed;
            // the result of the wait is not checked.
            service.awaitTermination(MIN_AVAILABLE_INTERVAL_SEC,TimeUnit.SECONDS);

            
            // A bundle in the farm means at least one download succeeded; the count cannot tell, as
            // failed tasks lower it too.
            final boolean hasSomeResults = hasCurrent || (farmDir.list().length > 0);
            if ( hasSomeResults ){
                zipCompound();
                if (bFinished) {
                    logger.info("Responses from all bundles (even negative) are obtained");
                } else {
                    // The remaining count is the number of tasks that had not finished when the
                    // wait timed out.
                    logger.warn("Missing responses from "+allFinishedLatch.getCount()+" node(s)");
                }
            }

        } catch (InterruptedException e) {
            // The interruption is logged but the thread's interrupt status is not restored.
            logger.warn("Distributed bundle task was interrupted", e);
        } catch (Exception e) {
            logger.error("Failed to see all bundles finish (even negatively)", e);
        } finally {
            // Runs on every path, including after a successful pack, because the archive is
            // written outside the farm directory.
            if (farmDir!=null) {
                if (farmDir.exists()) {
                    FileUtils.deleteFile(farmDir);
                }
            }

        }

    }

    private void generateLocalBundle() throws Exception {

        // When this request does not own the local id, the bundle under localID is expected to
        // exist already, and only the lookup below runs.
        if (needGenerateLocal) {
            SupportBundleProvider.getInstance().generateSupportBundle(localID);
        }
        File localBundle = SupportBundleProvider.getInstance().getSupportBundle(localID);
        if (localBundle==null) {
            throw new RuntimeException("Local bundle was not generated");
        }
        // The local bundle is stored in the farm under the current node's token, next to the
        // remote bundles.
        addToCompound(localBundle,this.currentNodeToken);

    }

    private String getCurrentNodeToken() {
        try {
            final DistributedConfig distribCfg = APIConfigManager.getInstance().getConfiguration(DistributedConfig.class);
            // Resolves the daemon entry for this host; either configuration exception makes the
            // caller reject the request.
            return distribCfg.getDaemonForCurrentHost().getToken();
        } catch (MissingConfigurationException | DistributedConfigException e) {
            logger.error("Unable to read distributed config", e);
            return null;
        }
    }

    /**
     * Polls one remote node for its finished bundle and downloads it into the farm; it uses the
     * outer request's localBundles, farmDir, user and latch.
     */
    private class CheckAvailableTask implements Runnable {

        private final String token;
        private final long allFinishedTimeout;

        public CheckAvailableTask(String token, long allFinishedTimeout) {
            this.token = token;
            this.allFinishedTimeout = allFinishedTimeout;
        }

        @Override
        public void run() {
            try {
                // The map is not changed after the tasks start, so it is read here without
                // locking.
                Pair<String,Long> ipAndID = localBundles.get(token);

                String url = NetUtils.httpsURL(ipAndID.getFirst());
                ApiServerConfig config = APIConfigManager.getInstance().getApiConfig();
                ApiClient client = new ApiClient(config, new Session(user, 60), url);
                String path = APPLIANCE_SUPPORT_BUNDLES+"/"+Long.toString(ipAndID.getSecond());
                // The remote download is saved directly as <token>.tar in the farm, without the
                // gzip decompression applied to the local bundle.
                String filePath = farmDir.getAbsolutePath()+File.separatorChar+token+".tar";
                int pollingTime = 0;
                int pollingInterval = 5;
                File nodeBundle = null;
                // Poll the remote node until its bundle can be downloaded or the time budget is used up
                do {
                    // Every attempt, including the first, waits 5 seconds; each round adds 6 to
                    // pollingTime, so a 30-second budget gives attempts at 6, 12, 18, 24 and 30,
                    // which is five tries.
                    Thread.sleep(pollingInterval*1000);
                    // A null result is treated as not ready yet and repeats the loop until the
                    // budget is used up.
                    nodeBundle = client.getFile(path+"?timeout=1",filePath);
                    pollingTime+=pollingInterval + 1;
                } while ( (nodeBundle==null) && (pollingTime<allFinishedTimeout) );

                if (nodeBundle==null){
                    throw new RuntimeException("File was not downloaded");
                }
                try{
                    // After a successful download the remote copy is deleted; a failed delete is
                    // only logged and does not fail the task.
                    client.jsonRequest("DELETE", path);
                } catch (Exception ex){
                    logger.warn("Cleanup request failed", ex);
                }

            } catch (Exception ex) {
                logger.error("Unable to download bundle from node: "+token, ex);
            } finally {
                // Counting down in finally lets the latch reach zero even when a node fails.
                allFinishedLatch.countDown();
            }
        }
    }

    private void initCompound() throws IOException, ApiProvidersException {
        WatermarkConfig config = ApiProvidersHelper.loadConfig(WatermarkConfig.class);
        // The name is "loginsight-support-", then the log token and "_" when one is set, then id
        // formatted as time (id is in seconds, so it is multiplied by 1000 for Date), a dot, and
        // the process id.
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        String bundleName = "loginsight-support-";
        if(!config.getLogToken().isEmpty()){
            bundleName+=config.getLogToken()+"_";
        }
        bundleName+=dfm.format(new Date(id * 1000 )) + "." + pid;
        // The bundle directory is resolved from the filesystem root and created if it is missing.
        File bundleDir = new File(File.separatorChar + IInstallationNames.SUPPORT_BUNDLE_LOCATION);
        if (!((bundleDir.exists())||(bundleDir.mkdirs()))) {
            throw new IOException("Failed to create bundles directory");
        }
        File bundlePath = new File(bundleDir.getAbsolutePath()+File.separatorChar+bundleName+ ".tar.gz");
        // An existing archive with the same name is never overwritten; both failure paths clear
        // compoundFile and farmDir before throwing.
        if (!bundlePath.exists()) {

            try {
                // The farm directory uses the bundle name, so its name becomes the top-level
                // folder inside the final archive.
                farmDir = FileUtils.createTempDirectory(bundleName,null);
                compoundFile.set(bundlePath);
            } catch (IOException ex) {
                compoundFile.set(null);
                farmDir = null;
                throw new IOException("Failed to create compound bundle farm for ID: " + id,ex);
            }
        } else {
            compoundFile.set(null);
            farmDir = null;
            throw new IOException("Bundle with identical ID is already generated: " + id);
        }

    }

    private void decompressGzipFile(File gzipFile, File newFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(newFile);
             GZIPInputStream gis = new GZIPInputStream(new FileInputStream(gzipFile))) {

            // Copies the decompressed stream in 1 KB chunks until read returns -1; both streams
            // are closed by try-with-resources.
            byte[] buffer = new byte[1024];
            int len;
            while((len = gis.read(buffer)) != -1){
                fos.write(buffer, 0, len);
            }
        }
    }

    private void addToCompound(File nodeBundle, String nodeToken) throws IOException {
        if (compoundFile.get() == null){
            throw new IOException("Compound file wasn't selected");
        }
        // The output is named <token>.tar, the same pattern the remote tasks use, so each node has
        // one file in the farm.
        File decompressed = new File(farmDir.getAbsolutePath()+File.separatorChar+nodeToken+".tar");
        decompressGzipFile(nodeBundle, decompressed);
    }

    private void zipCompound() throws IOException, InterruptedException {

        if (compoundFile.get() == null){
            throw new IOException("Compound file wasn't selected");
        }
        // Refuses to replace an archive that already exists at the target path.
        if (compoundFile.get().exists()){
            throw new IOException("Compound file already exists");
        }
        if (!((farmDir != null) && (farmDir.exists()))){
            throw new IOException("Directory doesn't exist");
        }
        String gzFileName = compoundFile.get().getAbsolutePath();
        ProcessBuilder builder = new ProcessBuilder();
        // Error output is merged into standard output, which is not read here.
        builder.redirectErrorStream(true);
        // tar runs from the farm's parent directory and is given only the farm's name, so the
        // archive holds one top-level folder with one tar file per node.
        builder.directory(new File(farmDir.getParent()));
        logger.info("Executing: tar cvfz "+gzFileName+" "+farmDir.getName());
        builder.command("tar", "cvfz", gzFileName, farmDir.getName());

        Process tarProcess = builder.start();
        // A nonzero status removes the missing or partial archive, so no bundle is found by its id.
        int exitStatus = tarProcess.waitFor();
        logger.info("Finished tar process. Exit status "+exitStatus);
        if (exitStatus != 0) {
            compoundFile.get().delete();
            throw new IOException("Failed to pack compound bundle, tar exit status " + exitStatus);
        }
    }


}
