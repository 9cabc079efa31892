/*
 * Runs a loop that waits on a shared monitor and then calls syncGateway, using the retry interval
 * while retry mode has attempts left and the polling interval otherwise. Setters, mode switches
 * and shutdown change that state under the monitor and wake the loop, which restarts its wait with
 * the new values instead of syncing. setCloudGateway must be called before the first sync is due.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs the cloud gateway every polling interval, or every retry interval after a failed connection.
 */
public class GatewayThread extends Thread {

    private static Logger _logger = LoggerFactory.getLogger(GatewayThread.class);

    private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

    private final Object monitor = new Object();

    private ICloudGateway cloudGateway;

    private int pollingInterval;

    private int retryInterval;

    private int maxRetries;

    private int retriesLeft;

    private boolean retrying;

    /**
     * Set by wakeUp so the loop can tell a state change from an elapsed interval; reset before
     * each wait.
     */
    private boolean changed;

    private volatile boolean shutdown;

    public GatewayThread() {
        super("CloudGatewayThread");
    }

    @Override
    public void run() {
        while (!shutdown) {
            boolean due;
            synchronized (monitor) {
                changed = false;
                // Once retriesLeft reaches 0 the loop falls back to the polling interval while
                // retrying stays set, so retryMode does nothing until normalMode clears it.
                boolean retry = retrying && retriesLeft > 0;
                long waitMs = 1000L * (retry ? retryInterval : pollingInterval);
                try {
                    // 0 waits for a change of interval or mode
                    monitor.wait(waitMs);
                } catch (InterruptedException e) {
                    return;
                }
                // A wake-up from a setter, or a zero interval, skips the sync.
                due = !changed && waitMs > 0;
                if (due && retry) {
                    retriesLeft--;
                    // With maxRetries 3, the first retry takes retriesLeft from 3 to 2 and logs
                    // attempt 1 of 3.
                    _logger.info(_resources.getString("GatewayThread.retry", maxRetries - retriesLeft, maxRetries));
                }
            }
            if (due && !shutdown) {
                // Runs outside the lock so setters and shutdown do not block during a sync.
                cloudGateway.syncGateway();
            }
        }
    }

    /** @param pollingInterval seconds between syncs, 0 for none */
    public void setPollingInterval(int pollingInterval) {
        synchronized (monitor) {
            this.pollingInterval = pollingInterval;
            wakeUp();
        }
    }

    public void setCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = cloudGateway;
    }

    /** 0 for either means no retries. */
    public void setRetryParams(int retryIntervalSeconds, int retries) {
        synchronized (monitor) {
            this.retryInterval = retryIntervalSeconds;
            this.maxRetries = retries;
            wakeUp();
        }
    }

    /** Syncs at the retry interval, at most maxRetries times, until {@link #normalMode()}. */
    public void retryMode() {
        synchronized (monitor) {
            if (!retrying && retryInterval > 0 && maxRetries > 0) {
                retrying = true;
                retriesLeft = maxRetries;
                wakeUp();
            }
        }
    }

    /** Syncs at the polling interval again. */
    public void normalMode() {
        synchronized (monitor) {
            if (retrying) {
                retrying = false;
                wakeUp();
            }
        }
    }

    public void shutdown() {
        synchronized (monitor) {
            shutdown = true;
            wakeUp();
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    private void wakeUp() {
        changed = true;
        monitor.notifyAll();
    }
}
