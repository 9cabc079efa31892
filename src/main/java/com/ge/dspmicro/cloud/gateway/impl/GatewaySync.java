/*
 * Runs every sync with the cloud on one single-thread worker, so syncs never overlap, and a
 * request made during a sync queues at most one more. A sync takes the completed task statuses
 * from the callback and posts them as delimited protobuf to the sync endpoint. It hands each task
 * in the answer to the callback and posts the acknowledgements the same way, until the cloud
 * answers with no tasks. It then posts device status and machine info when their intervals are
 * due. The setters may run on any thread; a sync reads the identity and HTTP client once at its
 * start, so a rebind during the sync does not change the endpoint or client it uses.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs the device with the cloud, one sync at a time on a worker of its own: uploads the statuses of completed
 * tasks, processes the tasks received, and uploads device status and machine info at their intervals.
 */
public class GatewaySync {

    private static Logger _logger = LoggerFactory.getLogger(GatewaySync.class);

    private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

    /**
     * Content type of the length-delimited protobuf bodies sent to the sync endpoint.
     */
    private static final ContentType PROTOBUF = ContentType.create("application/x-protobuf");

    // syncs come a few milliseconds off their interval: an upload that falls due within a second is not put off
    private static final long UPLOAD_TOLERANCE_MS = 1000;

    /**
     * One thread runs syncs and closes replaced clients in submission order, so a client is closed
     * only after every sync queued before its replacement has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * True while a sync is queued but not yet started; this keeps at most one sync waiting,
     * however often syncGateway is called.
     */
    private final AtomicBoolean requested = new AtomicBoolean();

    /**
     * Written by the worker and read by isRunning on any thread.
     */
    private volatile boolean running;

    private volatile IGatewayCallback callback;

    private volatile IClientIdentity clientIdentity;

    private volatile CloseableHttpClient httpClient;

    private volatile IDeviceDetail deviceDetails;

    private volatile long machineInfoUploadInterval;

    private volatile long deviceStatusUploadInterval;

    /**
     * Epoch milliseconds of the last successful uploads; only the worker thread reads and writes
     * them, so they need no volatile. Because they start at zero, the first sync uploads both
     * unless an interval is longer than the current epoch time.
     */
    private long lastMachineInfoUpload;

    private long lastDeviceStatusUpload;

    /** The intervals are in milliseconds. */
    public GatewaySync(long machineInfoUploadInterval, long deviceStatusUploadInterval) {
        updateUploadIntervals(machineInfoUploadInterval, deviceStatusUploadInterval);
    }

    /** Requests a sync; it runs after the one running, if any. */
    public void syncGateway() {
        // Only the first of several requests wins compareAndSet and queues a task: three calls
        // during a running sync queue one more sync, not three.
        if (!worker.isShutdown() && requested.compareAndSet(false, true)) {
            worker.execute(this::sync);
        }
    }

    private void sync() {
        // Cleared before the work starts, so a request that arrives during this sync queues a new
        // one, which sees the statuses submitted meanwhile.
        requested.set(false);
        IClientIdentity identity = clientIdentity;
        CloseableHttpClient client = httpClient;
        // With no identity or client there is nowhere to post; the statuses have not been taken
        // yet, so they stay queued.
        if (identity == null || client == null) {
            _logger.warn(_resources.getString("GatewaySync.skipped"));
            return;
        }
        running = true;
        String url = identity.getCloudUrl() + "/devices/" + identity.getDeviceId();
        // From here this method owns the taken statuses and must give them back through
        // returnStatus if a post fails.
        List<Status> statuses = callback.getAllCompletedTaskStatus();
        try {
            List<EdgeGatewayTask> tasks = postStatus(client, url, statuses);
            callback.connectSuccess();
            // The acknowledgements go back on the queue and are taken again together with any
            // other completed statuses, so they reach the cloud in the next post of this same
            // sync. The loop ends when a post answers with no tasks.
            while (!tasks.isEmpty()) {
                _logger.info(_resources.getString("GatewaySync.tasks.received", tasks.size()));
                List<Status> acknowledgements = new ArrayList<>();
                for (EdgeGatewayTask task : tasks) {
                    acknowledgements.add(callback.processTask(task));
                }
                callback.returnStatus(acknowledgements);
                statuses = callback.getAllCompletedTaskStatus();
                tasks = postStatus(client, url, statuses);
            }
            // The last post accepted these statuses; emptying the list keeps a later failure of
            // the status or info upload from putting them back and sending them twice.
            statuses = Collections.emptyList();
            IDeviceDetail details = deviceDetails;
            long now = System.currentTimeMillis();
            // Example: interval 30000 ms, last upload at t, now t+29500: 29500+1000 is at least
            // 30000, so the upload runs now rather than a whole poll later. Any tasks the cloud
            // answers with on these posts are ignored.
            if (details != null && now + UPLOAD_TOLERANCE_MS - lastDeviceStatusUpload >= deviceStatusUploadInterval) {
                post(client, url + "/status", new StringEntity(details.getDeviceStatus(), ContentType.APPLICATION_JSON));
                // Stamped only after the post succeeds, so a failed upload is tried again at the
                // next sync.
                lastDeviceStatusUpload = now;
            }
            if (details != null && now + UPLOAD_TOLERANCE_MS - lastMachineInfoUpload >= machineInfoUploadInterval) {
                post(client, url + "/info", new StringEntity(details.getMachineInfo(), ContentType.APPLICATION_JSON));
                lastMachineInfoUpload = now;
            }
        } catch (IOException e) {
            _logger.warn(_resources.getString("GatewaySync.failed", url, e.toString()));
            // Gives back whatever was taken but not accepted, which may be the acknowledgements
            // taken inside the loop.
            callback.returnStatus(statuses);
            callback.connectFail();
        } finally {
            // Cleared also when the sync ends with an unchecked exception.
            running = false;
        }
    }

    private static List<EdgeGatewayTask> postStatus(CloseableHttpClient client, String url, List<Status> statuses)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Status status : statuses) {
            // Each status is length-prefixed so the cloud can split the body; an empty list sends
            // an empty body, which still asks the cloud for tasks.
            status.writeDelimitedTo(body);
        }
        return post(client, url + "/sync", new ByteArrayEntity(body.toByteArray(), PROTOBUF));
    }

    /** @return the tasks that the cloud answers with */
    private static List<EdgeGatewayTask> post(CloseableHttpClient client, String url, HttpEntity entity)
            throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // The handler reads the whole body before execute releases the connection. A status other
        // than 200 becomes an HttpResponseException, which is an IOException and so ends in sync's
        // catch.
        return client.execute(post, response -> {
            int code = response.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK) {
                throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
            }
            List<EdgeGatewayTask> tasks = new ArrayList<>();
            InputStream in = response.getEntity().getContent();
            // parseDelimitedFrom returns null at the end of the stream, so an empty body gives an
            // empty list.
            for (EdgeGatewayTask task; (task = EdgeGatewayTask.parseDelimitedFrom(in)) != null;) {
                tasks.add(task);
            }
            return tasks;
        });
    }

    /** The intervals are in milliseconds. */
    public void updateUploadIntervals(long machineInfoUploadInterval, long deviceStatusUploadInterval) {
        this.machineInfoUploadInterval = machineInfoUploadInterval;
        this.deviceStatusUploadInterval = deviceStatusUploadInterval;
    }

    public void setGatewayCallback(IGatewayCallback callback) {
        this.callback = callback;
    }

    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    /** Makes the HTTP client from the factory; the one before is closed once the running sync is done with it. */
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory factory) throws ConfigurationException {
        CloseableHttpClient previous = httpClient;
        // With a null factory, syncs are skipped until a new factory is set.
        httpClient = factory == null ? null : factory.createHttpClient();
        // Queued behind any running or waiting sync, each of which holds its own reference to the
        // previous client, so the client is not closed under them.
        worker.execute(() -> HttpClientUtils.closeQuietly(previous));
    }

    public void setDeviceDetails(IDeviceDetail deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the worker and closes the HTTP client. */
    public void shutdown() {
        // Interrupts the running sync and discards queued work; after this, syncGateway no longer
        // queues.
        worker.shutdownNow();
        HttpClientUtils.closeQuietly(httpClient);
    }
}
