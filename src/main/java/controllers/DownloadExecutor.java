package controllers;

import com.vmware.loginsight.api.errors.support.SupportBundleError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.support.SupportBundleErrorDetail;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.Logger;

/**
 * Process-wide executor for support bundle generation and download. Both kinds of task share one
 * pool. Waiters block on a single static lock and are woken by notifyAll whenever any generation
 * finishes or is cancelled, so each waiter re-checks its own id afterwards.
 */
public class DownloadExecutor {

    private final static Logger logger = CustomLogger.getLogger(DownloadExecutor.class);

    /** The max support bundle queue size as the maximum size instead of the thread pool size for the memory concern. */
    private final static int DOWNLOADING_QUEUE_SIZE = 10;

    /** Kept alive time of each thread */
    private final static int KEEP_ALIVE_TIME_SEC = 30;

    /** Default core thread count */
    private final static int CORE_THREAD_COUNT = 1;

    /** Default max thread count */
    private final static int MAX_THREAD_COUNT = 10;

    /** Suggested time to retry */
    private final static int RETRY_AFTER_SEC = 30;

    /** Indicate no process ongoing. */
    private final static long NO_PROCESS = 0;

    /** The only object to be poked for changes. */
    private final static Object lock = new Object();

    /** Only instance to access the download pool. */
    protected static DownloadExecutor _instance;

    /**
     * One core thread, up to ten threads, and a queue of 10. ThreadPoolExecutor adds threads past
     * the core only once the queue is full. If nothing finishes: task 1 runs, tasks 2 to 11 wait
     * in the queue, tasks 12 to 20 start threads 2 to 10, and task 21 is rejected.
     */
    protected ThreadPoolExecutor executorPool;

    /** ID bound to the local process. */
    protected AtomicLong localIdInProcess = new AtomicLong(NO_PROCESS);

    /** ID bound to the global process. */
    protected AtomicLong globalIdInProcess = new AtomicLong(NO_PROCESS);

    /** the last ID being cancelled */
    protected AtomicLong lastCancelledID = new AtomicLong(NO_PROCESS);

    /** The nodes (IP and token) prepared for support bundle generation. */
    protected AtomicReference<List<Pair<String,String>>> scheduledNodes = new AtomicReference<>(null);

    /** The executor that runs the generating task after specified delay */
    private final ScheduledExecutorService timeoutExecutor;

    /**
     * Kept so cancelGeneration can cancel a pending or running generation, by the id it was
     * requested under and the local id it marks. It is read and written only under this
     * instance's monitor.
     */
    private final Map<Long, ScheduledFuture<?>> scheduledGenerations = new HashMap<>();

    /**
     * Fetch the download executor, creating it on first use.
     *
     * @return the action instance of download executor.
     */
    public synchronized static DownloadExecutor getInstance() {
        // The method is static and synchronized, so concurrent first calls still create only one
        // instance.
        if(_instance == null) {
            _instance = new DownloadExecutor(DOWNLOADING_QUEUE_SIZE);
        }
        return _instance;
    }

    /** Private Constructor, also constructs the dedicated thread pool. */
    private DownloadExecutor(int queueSize) {
        // ArrayBlockingQueue throws IllegalArgumentException for a capacity below one, so a
        // non-positive size falls back to a queue of one.
        if(queueSize <= 0) queueSize = CORE_THREAD_COUNT;
        executorPool = new ThreadPoolExecutor(CORE_THREAD_COUNT, MAX_THREAD_COUNT, KEEP_ALIVE_TIME_SEC,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), new NamedThreadFactory("DownloadExecutor"),
                new RejectedExecutionHandlerImpl());

        // A single thread, so scheduled generations run one at a time in submission order.
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Put the task in bundle generating queue or the downloading queue.
     *
     * @param request the support bundle request.
     */
    public synchronized void execute(SupportBundleRequest request) {
        // Runs under the instance monitor. GenerateTask's constructor marks the ids as in process
        // here, before the task is queued, so a download that arrives while the task is still
        // queued already sees isGenerating true.
        executorPool.execute(request.needGenerate ? new GenerateTask(request) : new DownloadTask(request));
    }

    /** Cancel the scheduled generating process and wake all awaiting tasks. */
    public synchronized void cancelGeneration(long id) {
        ScheduledFuture<?> scheduledGeneration = scheduledGenerations.remove(id);
        if (scheduledGeneration != null) {
            // cancel(true) also interrupts the generation if it has already started.
            scheduledGeneration.cancel(true);
        }
        // Passing the id as both global and local clears whichever slot holds it. compareAndSet
        // leaves the other slot untouched.
        this.unsetCompound(id, id);
        logger.info("Bundle generating cancelled");

        // signal all the awaiting generating tasks and downloading tasks
        notifyCancelled(id);
        logger.info("All awaiting tasks cancelled");
    }

    /** Record the cancelled id and wake all awaiting threads for further action. */
    public void notifyCancelled(long cancelledID) {
        // Set before notifyAll so woken waiters already see it. Only the last cancelled id is
        // kept; an earlier cancel is forgotten once another arrives.
        lastCancelledID.set(cancelledID);
        notifyCompleted();
    }

    /** Indicate the thread to check current process and wake all awaiting threads for further action. */
    public void notifyCompleted() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * @return whether the given id is being generated
     * @param id id bundle to search
     */
    public boolean isGenerating(long id) {
        // Zero is the idle sentinel. Asking about it would report true whenever nothing is in
        // process, so it is refused.
        if (id == NO_PROCESS) {
            throw new RuntimeException("Invalid id is requested");
        }
        return (localIdInProcess.get() == id || globalIdInProcess.get() == id);
    }

    /**
     @return whether the given id is just cancelled
     @param id id bundle to search
     */
    public boolean isCancelled(long id) {
        if (id == NO_PROCESS) {
            throw new RuntimeException("Invalid id is requested");
        }
        return lastCancelledID.get() == id;
    }

    public long getGeneratingLocalID() {
        return localIdInProcess.get();
    }

    public long getGeneratingGlobalID() {
        return globalIdInProcess.get();
    }

    /** Mark the given global id and local id as in process */
    private synchronized void setCompoundInProcess(long global, long local) {
        // Local must be a real id. Global may be NO_PROCESS for a non-compound request.
        if (local == NO_PROCESS) {
            throw new RuntimeException("Invalid id is requested");
        }
        globalIdInProcess.set(global);
        localIdInProcess.set(local);
    }

    /** Reset the given global id and local id to no-process state */
    private synchronized void unsetCompound(long global, long local) {
        // compareAndSet clears a slot only if it still holds these ids, so a finishing or rejected
        // task cannot wipe ids set by a newer request.
        localIdInProcess.compareAndSet(local, NO_PROCESS);
        globalIdInProcess.compareAndSet(global, NO_PROCESS);
    }

    /** Offload the generating request after a minimal delay */
    private synchronized void scheduleGeneration(SupportBundleRequest request) {
        // The 1 ms delay only hands the work to timeoutExecutor, leaving the pool thread free to
        // wait or return. Generations that have ended are forgotten; a local id already taken by an
        // earlier generation stays with it.
        ScheduledFuture<?> scheduledGeneration = timeoutExecutor.schedule(new HelperGenTask(request), 1, TimeUnit.MILLISECONDS);
        scheduledGenerations.values().removeIf(Future::isDone);
        scheduledGenerations.put(request.id, scheduledGeneration);
        scheduledGenerations.putIfAbsent(request.getLocalID(), scheduledGeneration);
    }

    /** register nodes IP and token for generating */
    public void registerNodes(List<Pair<String, String>> nodesIPTokens) {
        // Only the latest registration is kept. A new distributed GenerateTask replaces the
        // previous list.
        scheduledNodes.set(nodesIPTokens);
    }

    /** get nodes IP and token for generating */
    public List<Pair<String, String>> getScheduledNodes(){
        return scheduledNodes.get();
    }

    /**
     * Base internal task class for bundle generating or package downloading.
     */
    private class SupportBundleTask implements Runnable {
        protected final SupportBundleRequest request;

        /** Constructor of the task */
        public SupportBundleTask(SupportBundleRequest request) {
            this.request = request;
        }

        @Override
        public void run() {}

        public void reject() {
            // the queue is full, ask the client to retry later
            request.unavailable(RETRY_AFTER_SEC);
        }
    }

    /** The helper task to guard the generation inside a single-threaded executor. */
    private class HelperGenTask implements Runnable {
        private final SupportBundleRequest request;

        public HelperGenTask(SupportBundleRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                request.processBundle();
            } catch(Exception e) {
                logger.error("Error generating support bundle", e);
            } finally {
                // finally runs on success, failure and interruption, so the ids are always
                // released and waiters always woken.
                getInstance().unsetCompound(request.getGlobalID(), request.getLocalID());
                getInstance().notifyCompleted();
            }
        }
    }

    /**
     * The task to generate the support bundle, run on the dedicated queue.
     * <p>
     * It marks the request ids as in process, schedules the generation and, for blocking requests, waits for the
     * result and responds with the bundle.
     */
    private class GenerateTask extends SupportBundleTask {

        public GenerateTask(SupportBundleRequest generateRequest) {
            super(generateRequest);
            DownloadExecutor executor = getInstance();
            // This runs inside execute, before queueing. A rejected task must undo it in reject().
            executor.setCompoundInProcess(generateRequest.getGlobalID(), generateRequest.getLocalID());
            if(generateRequest instanceof DistributedBundleRequest) {
                executor.registerNodes(((DistributedBundleRequest) generateRequest).nodesIPTokens);
            }
        }

        @Override
        public void run() {
            long reqGlobalID = request.getGlobalID();
            long reqLocalID = request.getLocalID();
            boolean isCompound = reqGlobalID != NO_PROCESS;
            // A non-compound request has global id NO_PROCESS, so the local id is used for waiting
            // and lookup. For example, global 0 and local 42 means bundle 42 is waited on and
            // fetched.
            if(!isCompound) reqGlobalID = reqLocalID;
            try {
                DownloadExecutor executor = getInstance();

                boolean isRunOnVA = SupportBundleProvider.isRunOnVirtualAppliance();
                boolean isRunOnDocker = SupportBundleProvider.isRunInDocker();
            	if (!isRunOnVA && !isRunOnDocker){
                    request.status(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Attempt to generate support bundle on non VA");
                    // No HelperGenTask will run to release the ids marked in the constructor, so
                    // they are released here.
                    executor.unsetCompound(reqGlobalID, reqLocalID);
                    return;
            	}

                if (!request.block) {
                	// Send response to client if nonblocking to not block and not
                	// auto downloading. If auto download then we have to wait
                	// until after the download is completed to respond with the
                	// bundle if selected.
                	request.accepted("Request accepted", false);
                }

                executor.scheduleGeneration(request);

                if(request.block) {
                    synchronized (lock) {
                        logger.info("Enter wait generate! - " + reqGlobalID);
                        // timeout is in seconds, and 1000L keeps the product a long so it cannot
                        // overflow. For example, 30 becomes 30000 ms. A timeout of 0 becomes
                        // wait(0), which waits until notified with no time limit. Checked under
                        // the lock, so a generation that has already ended is not waited for.
                        if (executor.isGenerating(reqGlobalID)) lock.wait(request.timeout * 1000L);
                        logger.info("Exit wait generate! - " + reqGlobalID);
                    }

                    // indicate the generating is cancelled this round
                    if(executor.isCancelled(reqGlobalID)) {
                        request.status(ApiProvidersException.HttpResponseCode.GONE, "Bundle generating cancelled");
                        return;
                    }

                    // Still generating after waking means time ran out or another bundle's
                    // completion woke this thread. The client gets an accepted reply and can poll.
                    if (executor.isGenerating(reqGlobalID)) {
                        // indicate the generating is still running
                        request.accepted("Generating is in process", false);
                        return;
                    }

                    File bundleFile = SupportBundleProvider.getInstance().getSupportBundle(reqGlobalID);
                    if (bundleFile == null) {
                        logger.error("Cannot locate bundle with id: " + Long.toString(reqGlobalID));
                        request.status(ApiProvidersException.HttpResponseCode.NOT_FOUND, "Cannot locate bundle");
                    } else {
                        request.success(bundleFile);
                    }
                }
            } catch (Exception ex) {
                logger.error("Error generating support bundle", ex);
                getInstance().unsetCompound(reqGlobalID, reqLocalID);
                request.status(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
            }

            logger.info("Generating bundle task done! - " + reqGlobalID);
        }

        @Override
        public void reject() {
            // Without this, the rejected request's ids would stay marked as in process with no
            // task left to clear them.
            getInstance().unsetCompound(request.getGlobalID(), request.getLocalID());
            super.reject();
        }
    }

    /**
     * The download logic for specified package, waits until the bundle is generated or until timeout is triggered.
     * It is the independent generating task that makes the bundle to be ready/not ready.
     */
    private class DownloadTask extends SupportBundleTask {

        public DownloadTask(SupportBundleRequest downloadRequest) {
            super(downloadRequest);
        }

        @Override
        public void run() {
            try {
                // synchronously wait for the generation done. A request that joins a distributed
                // generation waits for and fetches its compound bundle, not this node's one.
                long id = request.id;
                DownloadExecutor executor = getInstance();
                // Waits only when blocking and the id is in process. Otherwise it answers at once
                // from the current state. Checked under the lock, so a generation that ends just
                // before the wait cannot notify before this thread waits.
                synchronized (lock) {
                    if (request.block && executor.isGenerating(id)) {
                        logger.info("Enter wait download! - " + id);
                        lock.wait(request.timeout * 1000L);
                        logger.info("Exit wait download! - " + id);
                    }
                }

                // The order matters: cancelled first, then still generating, then fetch. A
                // cancelled id may already have been cleared from the in-process slots.
                if(executor.isCancelled(id)) {
                    // indicate the generating is cancelled this round
                    request.status(ApiProvidersException.HttpResponseCode.GONE, "Bundle generating cancelled");
                } else if(executor.isGenerating(id)) {
                    // indicate the generating is still running
                    request.accepted("Generating is in process", true);
                } else {
                    // when generation is done, fetch the package file
                    File bundleFile = SupportBundleProvider.getInstance().
                            getSupportBundle(id);
                    if (bundleFile == null) {
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                                ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                                new SupportBundleErrorDetail(SupportBundleError.DOWNLOAD_FAILED,
                                        Long.toString(id)), "Cannot locate bundle");
                    }
                    // A zero timeout makes a ready bundle return 201 instead of streaming the
                    // file.
                    if (request.timeout == 0) {
                        // force response code to CREATED
                        request.created("Bundle ready", true);
                    } else {
                        // now that the bundle is created.
                        request.success(bundleFile);
                    }
                }

            } catch (ApiProvidersException ex){
                // Provider errors keep their own HTTP code and JSON error body. Anything else
                // becomes 500 with the exception message.
                request.status(ex.getHttpResponseCode(), ex.getErrorBody().toJson());
            } catch (Exception ex) {
                logger.error("Error obtaining support bundle", ex);
                request.status(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
            }
        }
    }

    private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
        public RejectedExecutionHandlerImpl() {
        }

        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Only SupportBundleTask instances get a reply. Any other rejected Runnable is dropped
            // without a response.
            if(r instanceof SupportBundleTask) {
                SupportBundleTask task = (SupportBundleTask)r;
                task.reject();
            }
        }
    }
}
