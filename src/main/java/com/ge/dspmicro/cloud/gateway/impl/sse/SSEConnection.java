/*
 * Keeps one long-lived GET open on the device's notifications endpoint on its own thread, with a
 * bearer token requested for each connection. It reads the stream as server-sent events and posts
 * an EventAdmin event for each event that has a data line; the gateway answers such an event with
 * a sync. When the stream ends or fails, or when the identity or token requester is missing, the
 * thread waits three seconds and tries again. shutdown stops the loop by setting its flag,
 * aborting the open request and interrupting the sleep.
 */
package com.ge.dspmicro.cloud.gateway.impl.sse;

import com.ge.dspmicro.cloud.gateway.impl.CloudGatewayResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the cloud's notification stream and posts an event on each notification, so that the gateway syncs.
 * Connects again a few seconds after the stream ends or fails, until {@link #shutdown()}.
 */
public class SSEConnection extends Thread {

    private static Logger _logger = LoggerFactory.getLogger(SSEConnection.class);

    private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

    /**
     * Also the longest time shutdown waits for the thread to end.
     */
    private static final long RECONNECT_DELAY_MS = 3000;

    private volatile IClientIdentity clientIdentity;

    private volatile ITokenRequester tokenRequester;

    private volatile EventAdmin eventAdmin;

    private volatile CloseableHttpClient httpClient;

    /**
     * The request being executed, kept so that shutdown can abort it from another thread.
     */
    private volatile HttpGet request;

    private volatile boolean shutdown;

    public SSEConnection() {
        super("CloudGatewaySSEConnection");
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                listen();
            } catch (IOException | RuntimeException e) {
                // Errors after shutdown come from the abort and are expected, so they are not
                // logged.
                if (!shutdown) {
                    _logger.warn(_resources.getString("SSEConnection.failed", e.toString()));
                }
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // Only shutdown interrupts this thread; returning here keeps it from opening
                // another connection.
                return;
            }
        }
    }

    private void listen() throws IOException {
        IClientIdentity identity = clientIdentity;
        ITokenRequester tokens = tokenRequester;
        if (identity == null || tokens == null) {
            // There is nothing to connect with yet; run sleeps and checks again, so setting the
            // identity and token requester later starts the stream.
            return;
        }
        HttpGet get = new HttpGet(identity.getCloudUrl() + "/devices/" + identity.getDeviceId() + "/notifications");
        get.setHeader("Authorization", "Bearer " + tokens.requestToken());
        // Published before the flag is checked: either shutdown sees this request and aborts it,
        // or this check sees the flag. Both fields are volatile, so one of the two always stops
        // the connection.
        request = get;
        if (shutdown) {
            return;
        }
        // Closing the response when the stream ends releases the connection before the next
        // attempt.
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            int code = response.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK) {
                throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
            }
            _logger.info(_resources.getString("SSEConnection.connected"));
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
            boolean data = false;
            for (String line; (line = reader.readLine()) != null;) {
                // an empty line ends an event
                if (line.isEmpty() && data) {
                    eventAdmin.postEvent(new Event("com/ge/dspmicro/device/cloudgateway/NOTIFY",
                            Collections.<String, Object>emptyMap()));
                }
                // data stays true across further non-empty lines of the same event, and the empty
                // line clears it. Example: the lines "data: x", "id: 1" and "" post one event; the
                // lines "id: 1" and "" post none.
                data = line.startsWith("data:") || data && !line.isEmpty();
            }
        }
    }

    /** Ends the connection for good, also from inside a blocked read, and waits a while for the thread to end. */
    public void shutdown() {
        shutdown = true;
        HttpGet current = request;
        if (current != null) {
            // An interrupt does not end a blocked socket read, but aborting the request does, and
            // readLine then throws.
            current.abort();
        }
        interrupt();
        try {
            join(RECONNECT_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    public void setTokenRequester(ITokenRequester tokenRequester) {
        this.tokenRequester = tokenRequester;
    }

    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
