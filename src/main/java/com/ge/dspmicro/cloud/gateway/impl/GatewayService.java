/*
 * Runs the edge-side cloud gateway as an OSGi component that is configured, started and stopped by
 * the framework. On activation it reads the typed Configuration, builds a GatewaySync wired to the
 * injected services, starts a GatewayThread with the polling and retry settings, and can also open
 * an SSE connection. Local dispatchers report task results through the submitStatus overloads.
 * Each result is stored as protobuf bytes in a store-and-forward queue, or in an in-memory queue
 * until that service binds. getAllCompletedTaskStatus drains these results, and returnStatus puts
 * back the ones that could not be sent. Incoming tasks are routed by processTask, a NOTIFY event
 * triggers a sync, and connectFail/connectSuccess switch the thread between retry and normal mode.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.cloud.gateway.impl.sse.SSEConnection;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskContent;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Synchronization Agent running in the edge device. This agent will synchronize the predix machine agent with the
 * cloud on a configurable interval.
 */
@Component(name = GatewayService.SERVICE_PID, provide = { ICloudGateway.class, EventHandler.class },
        properties = "event.topics=com/ge/dspmicro/device/cloudgateway/*", designate = GatewayService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require, immediate = true)
public class GatewayService implements ICloudGateway, IGatewayCallback, EventHandler {

    private static Logger _logger = LoggerFactory.getLogger(GatewayService.class);

    // Shared lookup for localized message strings; most log and status texts in this class come
    // from it rather than literals.
    private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

    // Used as the component name, as the configuration PID bound to this bundle in activate, and
    // as the prefix of every property key below.
    protected static final String SERVICE_PID = "com.ge.dspmicro.cloud.gateway";

    /**
     * CloudGateway default polling interval in seconds
     */
    public static final int DEFAULT_POLLING_INTERVAL = 30;
    /**
     * Default Device Status upload interval in seconds
     */
    public static final int DEFAULT_DEVICE_STATUS_UPLOAD_INTERVAL = 30;
    /**
     * Default Machine Info upload interval in seconds
     * The value is set to 24 hours
     */
    public static final int DEFAULT_MACHINE_INFO_UPLOAD_INTERVAL = 86400;
    /**
     * CloudGateway minimum polling interval in seconds
     */
    public static final int MIN_POLLING_INTERVAL = 0;

    /**
     * Minimum retries number
     */
    public static final int MIN_RETRIES = 0;
    /**
     * CloudGateway maximum polling interval in seconds
     */
    public static final int MAX_POLLING_INTERVAL = 60 * 60 * 24 * 30;
    /**
     * Docker environment variable
     */
    public static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";
    /**
     * Polling interval configuration property key
     */
    public static final String PROPKEY_POLLING_INTERVAL = SERVICE_PID + ".pollingInterval";
    /**
     * Device Status upload interval configuration property key
     */
    public static final String PROPKEY_DEVICE_STATUS_UPLOAD_INTERVAL = SERVICE_PID + ".deviceStatusUploadInterval";
    /**
     * Machine Info upload interval configuration property key
     */
    public static final String PROPKEY_MACHINE_INFO_UPLOAD_INTERVAL = SERVICE_PID + ".machineInfoUploadInterval";
    /**
     * Retry interval in case of failure in connecting to cloud
     */
    public static final String PROPKEY_RETRY_INTERVAL = SERVICE_PID + ".retryInterval";
    /**
     * Number of retries in case of failure in connecting to cloud
     */
    public static final String PROPKEY_MAX_RETRIES = SERVICE_PID + ".maxRetries";
    /**
     * Task status upload on submit enabled configuration property key
     */
    public static final String PROPKEY_UPLOAD_TASK_STATUS_ON_SUBMIT_ENABLED = SERVICE_PID + ".uploadTaskStatusOnSubmitEnabled";
    /**
     * Server notification enabled configuration property key
     */
    public static final String PROPKEY_SERVER_NOTIFICATION = SERVICE_PID + ".serverNotificationEnabled";
    /**
     * Name of the store forward queue for task statuses
     */
    public static final String TASK_STATUS_STORE_FORWARD_NAME = "EdgeGatewayTaskStatus";


    // Mandatory reference; it is only used in activate to bind the configuration to this bundle's
    // location.
    private ISecurityUtils securityUtils;

    private IClientIdentity clientIdentity;

    private IPredixCloudHttpClientFactory predixHttpClientFactory;

    // Replaced by a fresh thread in modified when the current one has been shut down, since a
    // finished thread cannot be started again.
    private GatewayThread gatewayThread;

    // Null before activate and after deactivate, which is why the reference setters check it
    // before forwarding services.
    private GatewaySync gatewaySync;

    private ICommandDispatcher commandDispatcher;

    private IPackageDispatcher packageDispatcher;

    private IDeviceDetail deviceDetails;

    private EventAdmin eventAdmin;

    private HttpClientBuilderFactory clientBuilderFactory;

    // Built once when the SSL context factory binds, then reused for every HTTP client that
    // initiateSseConnection builds.
    private SSLContext sslContext;

    // Rebuilt on each call to initiateSseConnection, limited to a single pooled connection.
    private CloseableHttpClient httpClient;

    private ITokenRequester tokenRequester;

    private SSEConnection sseConnection;

    // Kept in seconds as configured; a value of 0 means no periodic polling, only one sync when
    // the configuration is applied.
    private int pollingInterval;

    // Held in milliseconds, converted from the configured seconds in activate and modified.
    private long machineInfoUploadInterval;

    private long deviceStatusUploadInterval;

    // Optional store bound by a target filter; while it is null, statuses go to
    // persistableStatusList instead.
    private IStoreForward taskStoreForward;

    // Fallback queue for serialized statuses submitted while no store is bound; setStoreForward
    // moves its contents into the store.
    private Queue<IPersistable> persistableStatusList = new ConcurrentLinkedQueue<>();

    // Guards moves between the fallback queue and the store, so a drain in setStoreForward or
    // getAllCompletedTaskStatus is not interleaved with another drain.
    private Object lock = new Object();

    // When true, each submitted status triggers an immediate sync instead of waiting for the next
    // poll.
    private boolean uploadTaskStatusOnSubmitEnabled;

    // Starts true, so the first successful connection logs nothing; only a success that follows a
    // failure logs the re-established message.
    private boolean isConnected = true;

    // Protected so a subclass can supply its own connection object; initiateSseConnection calls
    // this.
    protected SSEConnection createSseConnection() {
        return new SSEConnection();
    }

    // Protected factory used by both activate and modified whenever a new polling thread is
    // needed.
    protected GatewayThread createGatewayThread() {
        return new GatewayThread();
    }

    // Reads the millisecond intervals from the fields, so it must only be called after activate
    // has assigned them.
    protected GatewaySync createGatewaySync() {
       return new GatewaySync(machineInfoUploadInterval, deviceStatusUploadInterval);
    }

    /**
     * Called by Gateway Service Component when it is activated
     *
     * @param ctx
     * @throws ConfigurationException
     */
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        // Called when the service is activated

        // Let's be proactive and bind the configuration to the service bundle
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

        // Builds a typed view of the component properties, looked up by the ids declared on
        // Configuration.
        Configuration gatewayConfig = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

        this.pollingInterval = gatewayConfig.pollingInterval();
        // Seconds are turned into a long before multiplying, so the largest allowed value,
        // 2,592,000 s, becomes 2,592,000,000 ms without overflowing int; the default 86400 s
        // becomes 86,400,000 ms.
        this.machineInfoUploadInterval = Long.valueOf(gatewayConfig.machineInfoUploadInterval()) * 1000;
        this.deviceStatusUploadInterval = Long.valueOf(gatewayConfig.deviceStatusUploadInterval()) * 1000;
        this.uploadTaskStatusOnSubmitEnabled = gatewayConfig.uploadTaskStatusOnSubmitEnabled();

        // Created after the intervals are set and before the thread, so the thread's first run
        // finds a fully wired sync object. Passing this as callback lets the sync reach the status
        // and task methods below.
        gatewaySync = createGatewaySync();
        gatewaySync.setGatewayCallback(this);
        gatewaySync.setClientIdentity(this.clientIdentity);
        gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        gatewaySync.setDeviceDetails(deviceDetails);

        // The SSE connection is opened only when server notification is enabled, and before the
        // polling thread starts.
        if(gatewayConfig.serverNotification()) {
            initiateSseConnection();
        }
        try {
            // The thread is given its interval, its gateway and its retry settings before start so
            // that its first cycle uses them.
            this.gatewayThread = createGatewayThread();
            this.gatewayThread.setPollingInterval(this.pollingInterval);
            this.gatewayThread.setCloudGateway(this);
            this.gatewayThread.setRetryParams(gatewayConfig.retryInterval(), gatewayConfig.maxRetries());

            // start thread
            this.gatewayThread.start();

            // Call sync once at start up
            if (this.pollingInterval == 0) {
                // With an interval of 0, a single sync is run here directly at start-up.
                gatewaySync.syncGateway();
            }
        } catch (IllegalThreadStateException e) {
            // The exception is logged and rethrown, so activation fails and the framework does not
            // register a half-started service.
            _logger.error(_resources.getString("GatewayService.gateway.create.error"), e);
            // Let the component activation fail
            throw e;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    /**
     * Called by Gateway Service Component when it is deactivated
     *
     * @param ctx
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Called when service is deactivated

        // STOP Thread and other resources
        if (this.gatewayThread != null) {
            // Teardown stops the polling thread before the sync object it drives, then the SSE
            // connection, and clears each field so a later activation starts fresh.
            this.gatewayThread.shutdown();
            this.gatewayThread = null;
        }
        if (this.gatewaySync != null) {
            this.gatewaySync.shutdown();
            this.gatewaySync = null;
        }
        if(this.sseConnection != null) {
            this.sseConnection.shutdown();
            // The connection is interrupted as well as shut down, and the field is cleared so
            // nothing reuses the stopped instance.
            this.sseConnection.interrupt();

            this.sseConnection = null;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    /**
     * Called when the configuration properties are modified
     *
     * @param ctx
     *            the component context
     */
    @Modified
    public void modified(ComponentContext ctx) {
        // get properties
        Configuration gatewayConfig = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

        // Update the cloud gateway configuration
        this.pollingInterval = gatewayConfig.pollingInterval();
        // Same seconds-to-milliseconds conversion as in activate; for example, 30 s becomes 30,000
        // ms.
        this.machineInfoUploadInterval = Long.valueOf(gatewayConfig.machineInfoUploadInterval()) * 1000;
        this.deviceStatusUploadInterval = Long.valueOf(gatewayConfig.deviceStatusUploadInterval()) * 1000;
        this.uploadTaskStatusOnSubmitEnabled = gatewayConfig.uploadTaskStatusOnSubmitEnabled();

        // The existing sync object is updated in place rather than recreated, so its wiring to
        // services and the callback stays intact.
        gatewaySync.updateUploadIntervals(this.machineInfoUploadInterval, this.deviceStatusUploadInterval);

        // If polling interval is set to 0
        if (this.pollingInterval == 0) {
            // Stop thread
            gatewayThread.shutdown();
            // Start sync once
            gatewaySync.syncGateway();
        } else { // If polling interval is greater than 0
            // if thread is in a shutdown state
            if (gatewayThread.isShutdown()) {
                // try and create a thread object
                try {
                    // create a new thread
                    GatewayThread newGatewayThread = createGatewayThread();
                    // The new thread is configured exactly as in activate. It is assigned to the
                    // field only after start succeeds, so on failure the field still holds the
                    // shut-down thread and a later modification tries again.
                    newGatewayThread.setPollingInterval(this.pollingInterval);
                    newGatewayThread.setRetryParams(gatewayConfig.retryInterval(), gatewayConfig.maxRetries());
                    newGatewayThread.setCloudGateway(this);
                    // start the new thread
                    newGatewayThread.start();
                    // assign the new thread to the old variable
                    this.gatewayThread = newGatewayThread;
                } catch (IllegalThreadStateException e) {
                    // Unlike activate, the failure is only logged, so a bad modification does not
                    // deactivate the component.
                    _logger.warn(_resources.getString("GatewayService.gateway.create.error"), e);
                }
            } else { // thread is alive and running
                // A running thread takes the new interval and retry settings in place, and a sync
                // is run at once so the change applies without waiting for the old interval.
                this.gatewayThread.setPollingInterval(this.pollingInterval);
                this.gatewayThread.setRetryParams(gatewayConfig.retryInterval(), gatewayConfig.maxRetries());
                gatewaySync.syncGateway();
            }
        }
        // If server notification is enabled and Sse connection is not running
        if(sseConnection == null && gatewayConfig.serverNotification()) {
            // Server notification was switched on since the last configuration, so a new
            // connection and HTTP client are built.
            initiateSseConnection();
        }
        // If server notification is disabled but the thread is running
        else if (sseConnection != null && !gatewayConfig.serverNotification()) {
            // Server notification was switched off; the connection is shut down and the field
            // cleared, so a later enable builds a new one through initiateSseConnection.
            sseConnection.shutdown();
            sseConnection = null;
        }
    }

    // Builds a fresh HTTP client from the mandatory builder factory and SSL context, using the
    // default hostname verifier and one connection at most. It then hands the client, identity,
    // token requester and event admin to a new SSE connection and starts it. The current identity
    // or token requester may be null here, since both references are optional.
    private void initiateSseConnection() {
        // Create a new httpClient
        httpClient = clientBuilderFactory
                .newBuilder()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .setMaxConnTotal(1)
                .build();
        // Create a sse connection
        sseConnection = createSseConnection();
        sseConnection.setClientIdentity(clientIdentity);
        sseConnection.setTokenRequester(tokenRequester);
        sseConnection.setEventAdmin(eventAdmin);
        sseConnection.setHttpClient(httpClient);
        // And make the connection
        sseConnection.start();
    }

    /**
     * Sets ISecurityUtils
     *
     * @param securityUtils
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        // Only needed during activate to bind the configuration PID to this bundle's location.
        this.securityUtils = securityUtils;
    }

    /**
     * Unsets ISecurityUtils
     *
     * @param securityUtils
     */
    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }

    @Reference(type = '?')
    public void setTokenRequester(ITokenRequester service) {
        // The token requester is optional and may arrive before or after activation; it is stored
        // first so that initiateSseConnection can pick it up.
        this.tokenRequester = service;

        // Server notification is off, so there is no connection to update.
        if(this.sseConnection == null) {
            return;
        }

        // A live connection just receives the new requester. A stopped one, for example after
        // unsetTokenRequester shut it down, is replaced by a new connection.
        if(this.sseConnection.isAlive()) {
            this.sseConnection.setTokenRequester(this.tokenRequester);
        } else {
            initiateSseConnection();
        }
    }

    public void unsetTokenRequester(ITokenRequester service) {
        // The connection is stopped but the field stays set, which is what lets setTokenRequester
        // later rebuild it when credentials return.
        this.tokenRequester = null;
        if(this.sseConnection != null) {
            this.sseConnection.shutdown(); // don't attempt to reconnect while no credentials are available
            this.sseConnection.setTokenRequester(null);
        }
    }

    /**
     * Sets IClientIdentity
     *
     * @param clientIdentity
     */
    @Reference(type = '?')
    public void setClientIdentity(IClientIdentity clientIdentity) {
        // Forwarded to the sync and the SSE connection if they exist; before activation, activate
        // passes the stored value itself.
        this.clientIdentity = clientIdentity;

        if(gatewaySync != null) {
            this.gatewaySync.setClientIdentity(this.clientIdentity);
        }
        if(this.sseConnection != null) {
            this.sseConnection.setClientIdentity(this.clientIdentity);
        }
    }

    /**
     * Unsets IClientIdentity
     *
     * @param clientIdentity
     */
    public void unsetClientIdentity(IClientIdentity clientIdentity) {
        // Both consumers are given null as well, so neither keeps using an identity that has gone
        // away.
        this.clientIdentity = null;

        if(gatewaySync != null) {
            this.gatewaySync.setClientIdentity(null);
        }
        if(this.sseConnection != null) {
            this.sseConnection.setClientIdentity(null);
        }
    }

    /**
     * Set the EventAdmin Object
     */
    @Reference
    public void setEventAdmin(EventAdmin eventAdminService) {
        // Mandatory reference used to post command statuses in submitStatus and handed to each SSE
        // connection.
        this.eventAdmin=eventAdminService;
    }

    /**
     * Unset the EventAdmin Object
     */
    public void unsetEventAdmin(EventAdmin eventAdminService) {
        this.eventAdmin=null;
    }

    /**
     * Sets the IStoreForward
     * @param storefwd
     *            IStoreForward service
     */
    @Reference(type = '?', target = "(com.ge.dspmicro.storeforward.name="+ TASK_STATUS_STORE_FORWARD_NAME +")")
    public synchronized void setStoreForward(IStoreForward storefwd) {
        // Only a store whose name property equals TASK_STATUS_STORE_FORWARD_NAME binds here,
        // because of the reference's target filter.
        taskStoreForward = storefwd;
        // submit all the statuses in list to storeforward
        synchronized (lock) {
            // Statuses queued in memory while no store was bound are moved into the store in
            // submission order, under the lock.
            while( !persistableStatusList.isEmpty() ) {
                taskStoreForward.add(persistableStatusList.poll());
            }
        }
    }

    /**
     * Unset the IStoreForward
     * @param storefwd
     *            IStoreForward service
     */
    public synchronized void unsetStoreForward(IStoreForward storefwd) {
        // After this, saveTaskStatus and getAllCompletedTaskStatus fall back to the in-memory
        // queue.
        taskStoreForward = null;
    }

    /**
    * Reference to Apache Http Client Factory
    * @param clientBuilderFactory
    */
    @Reference
    public void setHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory) {
       this.clientBuilderFactory = clientBuilderFactory;
    }

    public void unsetHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory) {
       this.clientBuilderFactory = null;
    }

    /**
    * Reference to {@link ISSLContextFactoryService}
    * @param sslCtxFactory
    */
    @Reference
    public void setSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
       // The client SSL context is created at bind time, so a later change in the factory is only
       // seen after it is re-bound.
       this.sslContext = sslCtxFactory.createClientSSLContext();
    }

    public void unsetSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
       this.sslContext = null;
    }

    /**
     * References the IPredixCloudHttpClientFactory Service
     * @param predixHttpClientFactory
     * @throws ConfigurationException
     */
    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
        // Passed on to the sync object only if it already exists; otherwise activate supplies it.
        this.predixHttpClientFactory = predixHttpClientFactory;

        if(gatewaySync != null) {
            this.gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        }
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
        this.predixHttpClientFactory = null;

        if(gatewaySync != null) {
            // The sync object is given null so it stops using the departed factory.
            this.gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        }

    }

    /**
     * References the ICommandDispatcher Service
     * @param dispatcher
     */
    @Reference(type = '?')
    public void setICommandDispatcherService(ICommandDispatcher dispatcher) {
        // When this is null, processTask answers command tasks with NOTSUPPORTED instead of
        // dispatching them.
        commandDispatcher = dispatcher;
    }

    public void unsetICommandDispatcherService(ICommandDispatcher dispatcher) {
        commandDispatcher = null;
    }

    /**
     * References the IPackageDispatcher Service
     * @param dispatcher
     *            the package dispatcher
     */
    @Reference(type = '?')
    public void setIPackageDispatcherService(IPackageDispatcher dispatcher) {
        // When this is null, processTask answers application, configuration and container tasks
        // with NOTSUPPORTED.
        packageDispatcher = dispatcher;
    }

    public void unsetIPackageDispatcherService(IPackageDispatcher dispatcher) {
        packageDispatcher = null;
    }


    /**
     * References the IDeviceDetail Service
     * @param deviceDetails
     */
    @Reference(type = '?')
    public void setDeviceDetail(IDeviceDetail deviceDetails) {
        // Forwarded to the sync object when it exists, the same pattern as the other optional
        // references.
        this.deviceDetails = deviceDetails;

        if(gatewaySync != null) {
            this.gatewaySync.setDeviceDetails(this.deviceDetails);
        }
    }

    public void unsetDeviceDetail(IDeviceDetail deviceDetails) {
        this.deviceDetails = null;

        if(gatewaySync != null) {
            this.gatewaySync.setDeviceDetails(this.deviceDetails);
        }
    }

    /**
     * @return true if a sync operation is in progress, else false
     */
    @Override
    public boolean isRunning() {
        // Reports false before activation and after deactivation, when no sync object exists.
        return gatewaySync != null ? gatewaySync.isRunning() : false;
    }

    /**
     * Method used for submitting task status
     * @param defaultStatus - default status
     */
    @Override
    public void submitStatus(DefaultStatus defaultStatus) {

        // A null status is logged and dropped; nothing is stored and no sync is triggered.
        if(defaultStatus == null) {
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // Default statuses are wrapped with task type OTHER so they can be told apart from command
        // and package statuses when read back.
        Status status = Status.newBuilder().
                        setTaskType(TaskType.OTHER).
                        setDefaultStatus(defaultStatus).
                        build();

        // The status is stored as serialized protobuf bytes; getAllCompletedTaskStatus parses them
        // back with Status.parseFrom.
        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String statusMsg = _resources.getString("GatewayService.status_received", defaultStatus.getStatusMessage());
        _logger.info(statusMsg);
        if (_logger.isDebugEnabled()) {
            String statusStr ;
            try {
                // The JSON form is built only when debug logging is on; if printing fails, the
                // protobuf text form is used instead.
                statusStr = JsonFormat.printer().print(status);
            } catch (InvalidProtocolBufferException e) {
                statusStr = status.toString();
            }
            statusMsg = _resources.getString("GatewayService.status_received_details", statusStr);
            _logger.debug(statusMsg);
        }
        // Triggers an upload right away only if uploadTaskStatusOnSubmitEnabled is set.
        sync();
    }

    /**
     * Method used for submitting command status
     * @param commandStatus - command status
     */
    @Override
    public void submitStatus(CommandStatus commandStatus) {
        if(commandStatus == null) {
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }
        // A status with an empty task id is dropped silently, without a log entry or a sync.
        if(commandStatus.getTaskId().isEmpty()){
            return;
        }
        // Statuses whose task id is not a five-part id are posted as events instead of being stored
        if(commandStatus.getTaskId().split( "-" ).length!=5){
            Map<String,Object> props = new HashMap<>();
            props.put("status",commandStatus);
            // Listeners read the CommandStatus under the key "status"; postEvent delivers
            // asynchronously, and this path neither stores the status nor triggers a sync.
            Event e = new Event("com/ge/dspmicro/device/api/frameworkcomm/ICommandDispatcher/COMMAND_STATUS",props);
            eventAdmin.postEvent(e);
            return;
        }

        // Only statuses with a five-part id reach here, wrapped with task type COMMAND.
        Status status = Status.newBuilder().
                        setTaskType(TaskType.COMMAND).
                        setCommandStatus(commandStatus).
                        build();


        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String statusMsg = _resources.getString("GatewayService.status_received", commandStatus.getStatusMessage());
        _logger.info(statusMsg);
        if (_logger.isDebugEnabled()) {
            String statusStr ;
            try {
                statusStr = JsonFormat.printer().print(status);
            } catch (InvalidProtocolBufferException e) {
                statusStr = status.toString();
            }
            statusMsg = _resources.getString("GatewayService.status_received_details", statusStr);
            _logger.debug(statusMsg);
        }
        sync();
    }

    /**
     * Method used for submitting application/configuration/container status
     * @param packageStatus - application/configuration/container status
     * @param taskType - the task type
     */
    @Override
    public void submitStatus(PackageStatus packageStatus, TaskType taskType) {

        if(packageStatus == null) {
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // The caller must supply the task type, because one PackageStatus message serves
        // application, configuration and container tasks.
        if(taskType == null) {
            _logger.error(_resources.getString("GatewayService.null.tasktype"));
            return;
        }

        // The caller's task type is recorded with the package status so it can be told apart when
        // read back.
        Status status = Status.newBuilder().
                        setTaskType(taskType).
                        setPackageStatus(packageStatus).
                        build();


        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String statusMsg = _resources.getString("GatewayService.status_received", packageStatus.getStatusMessage());
        _logger.info(statusMsg);
        if (_logger.isDebugEnabled()) {
            String statusStr ;
            try {
                statusStr = JsonFormat.printer().print(status);
            } catch (InvalidProtocolBufferException e) {
                statusStr = status.toString();
            }
            statusMsg = _resources.getString("GatewayService.status_received_details", statusStr);
            _logger.debug(statusMsg);
        }
        sync();
    }

    // Shared by the submitStatus overloads, so the on-submit upload setting is checked in one
    // place.
    private void sync() {
        if(uploadTaskStatusOnSubmitEnabled){
            gatewaySync.syncGateway();
        }
    }

    /**
     * Saves task status to storeforward / queues
     * @param status
     *            Status input stream
     */
    private void saveTaskStatus(InputStream status){

        // The stream is wrapped in a persistence object whether it ends up in the store or in the
        // in-memory queue.
        IPersistable data = new PersistenceObject();
        data.setData(status);
        // The store is used when bound; otherwise the status waits in memory until setStoreForward
        // drains it or getAllCompletedTaskStatus reads it.
        if(taskStoreForward != null ) {
            taskStoreForward.add(data);
        } else {
            synchronized (lock) {
                persistableStatusList.add(data);
            }
        }
    }

    /**
     * Method used to retrieve all statuses of completed tasks from EdgeGatewayTaskStatus store and forward queue
     * @return the statuses of all completed task as a list
     */
    @Override
    public List<Status> getAllCompletedTaskStatus() {

        List<Status> statusList = new ArrayList<>();

        if(taskStoreForward != null ) {
            // The count is read once, so the loop polls exactly that many entries, and entries
            // added meanwhile, for example by returnStatus, are left for the next call.
            int availableTaskStatus = taskStoreForward.count();

            for(int i = 0; i < availableTaskStatus; i++) {
                IPersistable taskStatus = taskStoreForward.poll();
                Status status;
                try {
                    // An entry that fails to parse is logged and skipped; it has already been
                    // polled, so it is not kept for a later attempt.
                    status = Status.parseFrom(taskStatus.getData());
                } catch (IOException e) {
                    _logger.error(_resources.getString("GatewayService.parsing-bytes-to-proto.error"));
                    continue;
                }
                statusList.add(status);
            }
        } else {
            synchronized (lock) {
                // Without a store, the whole in-memory queue is drained under the lock, with the
                // same skip-on-parse-error handling.
                while(!persistableStatusList.isEmpty()) {
                    Status status;
                    try {
                        status = Status.parseFrom(persistableStatusList.poll().getData());
                    } catch (IOException e) {
                        _logger.error(_resources.getString("GatewayService.parsing-bytes-to-proto.error"));
                        continue;
                    }
                    statusList.add(status);
                }
            }
        }

        // Empty when nothing was queued; the returned statuses are no longer held in either queue.
        return statusList;
    }

    /**
     * Method used to return the statuses of completed tasks
     * The returned tasks will be stored to the EdgeGatewayTaskStatus store and forward queue if available
     * @param statusList the list of statuses of completed tasks which couldn't be sent to cloud
     */
    @Override
    public void returnStatus(List<Status> statusList) {

        // A null or empty list is ignored. Each status is serialized again and saved through
        // saveTaskStatus, so it goes to whichever queue is available now and behind entries
        // already queued.
        if(statusList != null && !statusList.isEmpty()) {
            for (Status status : statusList){
                saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("GatewayService.returned-tasks", statusList.size()));
            }
        }
    }

    /**
     * Method used to synchronize the gateway service to manually trigger sync
     */
    @Override
    public void syncGateway() {
        // Manual trigger; handleEvent also calls this when a NOTIFY event arrives.
        gatewaySync.syncGateway();
    }

    /**
     * Method used to process a given task
     * @param task - an object of task which needs to be processed
     */
    @Override
    public Status processTask(EdgeGatewayTask task) {

        // The acknowledgement carries the same task type as the incoming task; each case sets the
        // matching status field on it.
        TaskContent content = task.getTaskContent();
        Status.Builder ackStatus = Status.newBuilder()
                                    .setTaskType(task.getTaskType());

        switch(task.getTaskType()) {

            case COMMAND:
                CommandStatus commandStatus;

                // With no dispatcher bound, the task is not run, and a NOTSUPPORTED status with
                // the localized reason is returned.
                if(commandDispatcher == null) {
                    String statusMsg = _resources.getString("GatewayService.command-dispatcher.null");
                    if(_logger.isDebugEnabled()) {
                        _logger.debug(statusMsg);
                    }

                    commandStatus = CommandStatus.newBuilder()
                                    .setTaskId(task.getTaskId())
                                    .setStatus(TaskStatus.NOTSUPPORTED)
                                    .setStatusMessage(statusMsg)
                                    .build();
                }
                else {
                    // The status is built right after dispatchCommand returns, with the fixed
                    // ACKNOWLEDGED value, so it reports the handoff rather than the command's
                    // outcome.
                    commandDispatcher.dispatchCommand(content.getCommand());

                    commandStatus = CommandStatus.newBuilder()
                                    .setTaskId(task.getTaskId())
                                    .setStatus(TaskStatus.ACKNOWLEDGED)
                                    .setStatusMessage("Command Acknowledged")
                                    .build();
                }

                ackStatus.setCommandStatus(commandStatus);
                break;

            // These three task types share one path; the task type is passed to the package
            // dispatcher so it can tell them apart.
            case APPLICATION:
            case CONFIGURATION:
            case CONTAINER:
                PackageStatus packageStatus;

                if(packageDispatcher == null) {
                    String statusMsg = _resources.getString("GatewayService.package-dispatcher.null");
                    if(_logger.isDebugEnabled()) {
                        _logger.debug(statusMsg);
                    }

                    packageStatus = PackageStatus.newBuilder()
                                    .setTaskId(task.getTaskId())
                                    .setStatus(TaskStatus.NOTSUPPORTED)
                                    .setStatusMessage(statusMsg)
                                    .build();
                }
                else {
                    packageDispatcher.dispatchPackage(content.getPackage(), task.getTaskType());

                    packageStatus = PackageStatus.newBuilder()
                                    .setTaskId(task.getTaskId())
                                    .setStatus(TaskStatus.ACKNOWLEDGED)
                                    .setStatusMessage("Package Acknowledged")
                                    .build();
                }

                ackStatus.setPackageStatus(packageStatus);
                break;

            // Any other task type, including OTHER, is not dispatched and is answered with a
            // NOTSUPPORTED default status naming the type.
            default:
                String statusMsg = _resources.getString("GatewayService.tasktype_notsupported", task.getTaskType());
                if(_logger.isDebugEnabled()) {
                    _logger.debug(statusMsg);
                }

                DefaultStatus defaultStatus = DefaultStatus.newBuilder()
                                    .setTaskId(task.getTaskId())
                                    .setStatus(TaskStatus.NOTSUPPORTED)
                                    .setStatusMessage(statusMsg)
                                    .build();

                ackStatus.setDefaultStatus(defaultStatus);
        }
        return ackStatus.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        // The component subscribes to every topic under cloudgateway, but only NOTIFY triggers a
        // sync; other topics are ignored.
        if("com/ge/dspmicro/device/cloudgateway/NOTIFY".equals(event.getTopic())) {
            if(_logger.isDebugEnabled()) {
                    _logger.debug(
                        _resources.getString("GatewayService.received_event"));
            }
            // The sync runs inside doPrivileged, so permission checks stop at this bundle's code
            // instead of including whoever posted the event.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    syncGateway();
                    return null;
                }});
        }
    }

    @Override
    public int getSyncInterval() {
        // Returned in seconds, exactly as configured; 0 means only one sync when the configuration
        // is applied.
        return pollingInterval;
    }

    @Override
    public void connectFail() {
        // Each failure puts the thread into retry mode and logs a message, so consecutive failures
        // log once each.
        gatewayThread.retryMode();
        isConnected = false;
        _logger.info(_resources.getString("GatewayService.cloud.connection.failed"));
    }

    @Override
    public void connectSuccess() {
        // For example fail, fail, success gives two failure logs and one re-established log, while
        // repeated successes only keep the thread in normal mode.
        gatewayThread.normalMode();
        if(!isConnected) {
            isConnected = true;
            _logger.info(_resources.getString("GatewayService.cloud.connection.re-established"));
        }
    }

    // Metatype description of the component configuration; names and descriptions are localized
    // keys resolved from OSGI-INF/l10n/bundle.
    @Meta.OCD(localization = "OSGI-INF/l10n/bundle", name = "%component.name")
    interface Configuration {

        /**
         * Seconds between polls, from 0 to 2,592,000 (30 days); 0 turns periodic polling off.
         */
        @Meta.AD(deflt = "" + DEFAULT_POLLING_INTERVAL,
            min = "" + MIN_POLLING_INTERVAL,
            max = ""+ MAX_POLLING_INTERVAL,
            required = true,
            id = PROPKEY_POLLING_INTERVAL,
            description = "%pollingInterval.description",
            name = "%pollingInterval.name")
        int pollingInterval();

        /**
         * Seconds, sharing the polling interval's bounds; converted to milliseconds before
         * reaching the sync object.
         */
        @Meta.AD(deflt = "" + DEFAULT_DEVICE_STATUS_UPLOAD_INTERVAL,
            min = "" + MIN_POLLING_INTERVAL,
            max = ""+ MAX_POLLING_INTERVAL,
            required = true,
            id = PROPKEY_DEVICE_STATUS_UPLOAD_INTERVAL,
            description = "%deviceStatusUploadInterval.description",
            name = "%deviceStatusUploadInterval.name")
        int deviceStatusUploadInterval();

        /**
         * Seconds, sharing the polling interval's bounds; the default 86400 is one day.
         */
        @Meta.AD(deflt = "" + DEFAULT_MACHINE_INFO_UPLOAD_INTERVAL,
            min = "" + MIN_POLLING_INTERVAL,
            max = ""+ MAX_POLLING_INTERVAL,
            required = true,
            id = PROPKEY_MACHINE_INFO_UPLOAD_INTERVAL,
            description = "%machineInfoUploadInterval.description",
            name = "%machineInfoUploadInterval.name")
        int machineInfoUploadInterval();

        /**
         * Optional; passed unchanged to the thread's setRetryParams together with maxRetries.
         */
        @Meta.AD(deflt = "0",
            min = "" + MIN_POLLING_INTERVAL,
            max = ""+ MAX_POLLING_INTERVAL,
            required = false,
            id = PROPKEY_RETRY_INTERVAL,
            description = "%retryInterval.description",
            name = "%retryInterval.name")
        int retryInterval();

        /**
         * Optional, with a lower bound of 0 and no upper bound.
         */
        @Meta.AD(deflt = "0",
                min = "" + MIN_RETRIES,
                required = false,
                id = PROPKEY_MAX_RETRIES,
                description = "%maxRetries.description",
                name = "%maxRetries.name")
        int maxRetries();

        /**
         * Off by default, so statuses wait for the next scheduled sync.
         */
        @Meta.AD(deflt = "false",
                required = false,
                id = PROPKEY_UPLOAD_TASK_STATUS_ON_SUBMIT_ENABLED,
                description = "%uploadTaskStatusOnSubmitEnabled.description",
                name = "%uploadTaskStatusOnSubmitEnabled.name")
        boolean uploadTaskStatusOnSubmitEnabled();

        /**
         * Off by default; enabling it makes activate or modified open the SSE connection.
         */
        @Meta.AD(deflt = "false",
                required = false,
                id = PROPKEY_SERVER_NOTIFICATION,
                description = "%serverNotificationEnabled.description",
                name = "%serverNotificationEnabled.name")
        boolean serverNotification();
    }
}
