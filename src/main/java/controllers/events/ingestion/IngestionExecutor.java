/*
 * Runs ingestion requests on a bounded thread pool and turns each outcome into a completed
 * response. Each request is wrapped in a WorkerJob whose run method imports the events and
 * completes the future with the success body, an error status or a retry-later answer. When the
 * queue is full and the pool is at its maximum size, the rejection handler uses the same reject
 * path as a full disk queue. That path records the rejection and sends an administrator alert at
 * most once per minute, coordinated through a static timestamp shared by all instances.
 */
package controllers.events.ingestion;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.ingestion.stats.CFApiStats;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import play.mvc.Http;

public class IngestionExecutor {
    
    /**
     * Static, so the one-minute alert throttle spans every executor in the process; starting at 0
     * makes the first rejection always alert.
     */
    protected static AtomicLong LAST_API_REJECTED_ALERT_TIMESTAMP = new AtomicLong(0L); 
    private final CFApiStats stats = CFApiStats.getInstance();
    /**
     * Retry delay passed to unavailable on every rejected request.
     */
    public static final int RETRY_REQUEST_TIME = 30;
    private static final long API_REJECTED_ALERT_ATTEMPT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1); // 1 min between alerts
    
    private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // The pool only receives jobs built by newWorkerJob, so that method must keep
            // returning WorkerJob instances or this cast fails.
            WorkerJob job = (WorkerJob)r;
            job.reject();
        }
    }

    protected class WorkerJob implements Runnable {

        protected IngestionRequest ingestionRequest;

        public WorkerJob(IngestionRequest ingestionRequest) {
            this.ingestionRequest = ingestionRequest;
        }

        @Override
        public void run() {
            // Stays null if the import throws, so the finally block counts events only after a
            // completed import.
            ObjectNode resp = null;
            try {
                resp = new IngestionRequestHandler().ingest(ingestionRequest.getBody(), getServerConfig(),
                                                ingestionRequest.getAgentId(),
                                                ingestionRequest.getRemoteAddress(),
                                                ingestionRequest.getIncomingAddress(),
                                                ingestionRequest.getAuthorized(),
                                                ingestionRequest.isLegacy());
                // A null response means the import service reported a full disk queue, which is
                // handled like a pool rejection.
                if (resp != null) {
                    
                    ingestionRequest.success(resp);
                } else {
                    reject();
                }
            } catch (BadRequestException e) {
                // Validation errors become 400 with their message; ApiProvidersException keeps its
                // own code, such as 401 for an anonymous caller turning validation off; anything
                // else becomes a bare 500.
                ingestionRequest.status(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
            } catch (ApiProvidersException e) {
                ingestionRequest.status(e.getHttpResponseCode(), e.getMessage());
            } catch (Exception e) {
                ingestionRequest.status(Http.Status.INTERNAL_SERVER_ERROR);
            }finally {
            	// Counts only accepted events; a response with ingested 0 records nothing.
            	if (resp != null && resp.get("ingested") != null) {
                    int msgs = resp.get("ingested").intValue();
                    if (msgs > 0) {
                        stats.received(msgs, System.currentTimeMillis());
                    }
                }                
            }
        }
        
        /**
         * The client always gets its retry-later answer before any alerting is attempted.
         */
        private void reject() {
            long now = System.currentTimeMillis();
            stats.rejected(now);
            ingestionRequest.unavailable(RETRY_REQUEST_TIME);
            
            // Check if we need to alert system administrators about failed ingestion requests
            long lastAlerted= LAST_API_REJECTED_ALERT_TIMESTAMP.get();
            // Example: with the last alert at 0 and now at 90000, the gap exceeds 60000 ms and an
            // alert is attempted; a second rejection at 100000 gives 10000 and is skipped.
            if(now - lastAlerted > API_REJECTED_ALERT_ATTEMPT_INTERVAL_MILLIS) {
                // If several threads read the same old timestamp, compareAndSet lets only one of
                // them send the alert; the others skip it without retrying.
                if(LAST_API_REJECTED_ALERT_TIMESTAMP.compareAndSet(lastAlerted, now)) {
                    final SystemAlert rejectedAlert = SystemAlert.createFromConfiguration(
                        AlertNotifier.getSharedInstance().currentConfigurations(), 
                        "API ingestion request rejected",
                        String.format("The %1$s API is currently processing too many ingestion requests. "
                            + "At least one request was rejected. Please ensure that requests are spread evenly across "
                            + "nodes in the cluster. You may need to deploy additional %1$s nodes to handle the "
                            + "current ingestion load.","Log Insight"),

                        true);
                    
                    AlertNotifier.getSharedInstance().sendAlertNotification(rejectedAlert);
                    
                    
                }
            }

        }
    }
    
    protected ThreadPoolExecutor executorPool;
    
    public IngestionExecutor(int threadPoolSize, int queueSize) {
        // ArrayBlockingQueue refuses a capacity of zero, so any size below 1 is raised to 1.
        if (queueSize <= 0) {
            queueSize = 1;
        }

        // The core size is always the processor count, and the maximum is raised to at least that.
        // So -1 and any smaller value both give one thread per processor: with 8 processors, 4
        // becomes 8 and 16 stays 16.
        int coreThreadsSize = Runtime.getRuntime().availableProcessors();
        if (threadPoolSize == -1) {
        	threadPoolSize = coreThreadsSize;
        }
        
        if (threadPoolSize < coreThreadsSize) {
            threadPoolSize = coreThreadsSize;
        }
        
        // Threads above the core size exit after 30 idle seconds. With a bounded queue, extra
        // threads start only once the queue is full, and rejection happens only when the queue is
        // full and the thread maximum is reached.
        executorPool = new ThreadPoolExecutor(coreThreadsSize, threadPoolSize, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), 
            new NamedThreadFactory("ApiIngestionExecutor"),
            new RejectedExecutionHandlerImpl());
    }

    public void execute(IngestionRequest ingestionRequest) {
        executorPool.execute(newWorkerJob(ingestionRequest));
    }

    protected Runnable newWorkerJob(IngestionRequest req) {
        return new WorkerJob(req);
    }

    protected static ApiServerConfig getServerConfig() {
        // Fetched each time a job runs rather than stored in the executor.
        return APIServiceController.getServiceInstance().getServerConfig();
    }

}
