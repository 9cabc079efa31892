package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.stubs.ClientIdentity;
import com.ge.dspmicro.stubs.CloudDeviceManager;
import com.ge.dspmicro.stubs.DeviceDetail;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.TaskType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

/**
 * The sync jobs through GatewayService and GatewaySync, against the cloud stand-in, which prints what it receives.
 */
public class CloudSyncTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private final ITokenRequester tokens = () -> "token";

    private final ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);

    private final Hashtable<String, Object> config = new Hashtable<>();

    private final GatewayService service = new GatewayService();

    private CloudDeviceManager cloud;

    private void start(int port, Object... settings) throws Exception {
        EventAdmin eventAdmin = mock(EventAdmin.class);
        // Hands each posted event to the service on the caller's thread, in place of EventAdmin
        // delivery.
        doAnswer(call -> {
            service.handleEvent(call.getArgument(0));
            return null;
        }).when(eventAdmin).postEvent(any());
        service.setClientIdentity(new ClientIdentity("device-1", "http://localhost:" + port));
        service.setPredixCloudHttpClientFactory(HttpClients::createDefault);
        service.setDeviceDetail(new DeviceDetail());
        service.setTokenRequester(tokens);
        service.setICommandDispatcherService(mock(ICommandDispatcher.class));
        GatewayServiceTest.activate(service, eventAdmin, ctx, config, settings);
    }

    private void startCloud(int port) throws Exception {
        cloud = new CloudDeviceManager(port, new PrintStream(output, true));
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces. The text
     * is used as a regular expression; the texts in these tests contain no special characters.
     */
    private int count(String text) {
        return output.toString().split(text, -1).length - 1;
    }

    private void await(String text, int times) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts the exact count, so too
        // many occurrences also fail.
        for (int i = 0; i < 100 && count(text) < times; i++) {
            Thread.sleep(100);
        }
        assertEquals(times, count(text));
    }

    private static EdgeGatewayTask command(String taskId) {
        return EdgeGatewayTask.newBuilder().setTaskId(taskId).setTaskType(TaskType.COMMAND).build();
    }

    private static String acknowledged(String taskId) {
        return "\"taskId\":\"" + taskId + "\",\"status\":\"ACKNOWLEDGED\"";
    }

    @After
    public void stop() {
        service.deactivate(ctx);
        cloud.stop();
    }

    @Test
    public void queuedTaskIsAcknowledgedInTheSameSync() throws Exception {
        startCloud(0);
        start(cloud.getPort());
        cloud.queue(command("task-1"));
        service.syncGateway();
        await(acknowledged("task-1"), 1);
        // The first sync brings the task, and the second, within the same GatewaySync run, posts
        // its acknowledgement and gets no tasks back.
        assertEquals(2, count("sync device-1"));
    }

    @Test
    public void clientFactoryReboundDuringASyncLosesNoAcknowledgement() throws Exception {
        startCloud(0);
        start(cloud.getPort());
        ICommandDispatcher commands = mock(ICommandDispatcher.class);
        // Dispatching the command replaces the HTTP client while the sync runs; the old client is
        // closed only after the sync ends, so the acknowledgement post still goes through.
        doAnswer(call -> {
            service.setPredixCloudHttpClientFactory(HttpClients::createDefault);
            return null;
        }).when(commands).dispatchCommand(any());
        service.setICommandDispatcherService(commands);
        cloud.queue(command("task-1"));
        service.syncGateway();
        await(acknowledged("task-1"), 1);
    }

    @Test
    public void submittedStatusReachesTheCloudAtNextSyncOrAtOnce() throws Exception {
        startCloud(0);
        start(cloud.getPort());
        service.submitStatus(DefaultStatus.newBuilder().setTaskId("status-1").build());
        // Without upload on submit the status waits for a sync, and none has run yet, so the
        // status is absent.
        Thread.sleep(500);
        assertEquals(0, count("status-1"));
        service.syncGateway();
        await("status-1", 1);

        GatewayServiceTest.configure(config, "uploadTaskStatusOnSubmitEnabled", true);
        service.modified(ctx);
        // The test expects the configuration change to bring a second sync before the next submit.
        await("sync device-1", 2);
        service.submitStatus(DefaultStatus.newBuilder().setTaskId("status-2").build());
        await("status-2", 1);
    }

    @Test
    public void unreachableCloudKeepsStatusesAndRetries() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start(port, "retryInterval", 1, "maxRetries", 10);
        service.submitStatus(DefaultStatus.newBuilder().setTaskId("status-1").build());
        service.syncGateway();
        Thread.sleep(500);
        startCloud(port);
        await("status-1", 1);
        Thread.sleep(2000);
        // Only successful syncs are printed; exactly one means retries stop after the first
        // success, and the 60-second poll does not come in this time.
        assertEquals(1, count("sync device-1"));
    }

    @Test
    public void deviceDetailsAreUploadedOncePerInterval() throws Exception {
        startCloud(0);
        start(cloud.getPort(), "deviceStatusUploadInterval", 2);
        for (int i = 1; i <= 3; i++) {
            service.syncGateway();
            // Each sync waits for the one before it to be printed, so the three are separate
            // syncs, all inside the two-second device status interval.
            await("sync device-1", i);
        }
        Thread.sleep(2000);
        service.syncGateway();
        // After the interval, a fourth sync uploads device status a second time, while machine
        // info, with its 60-second interval, stays at one upload.
        await("device status device-1", 2);
        assertEquals(1, count("machine info device-1"));
    }

    @Test
    public void serverNotificationSyncsAtOnce() throws Exception {
        startCloud(0);
        start(cloud.getPort(), "serverNotificationEnabled", true);
        await("stream of device-1 open", 1);
        cloud.queue(command("task-1"));
        await(acknowledged("task-1"), 1);

        // The test expects that without a token requester no notification reaches the device, so
        // task-2 stays unacknowledged; setting the requester back opens the stream a second time.
        service.unsetTokenRequester(tokens);
        cloud.queue(command("task-2"));
        Thread.sleep(1500);
        assertEquals(0, count(acknowledged("task-2")));
        service.setTokenRequester(tokens);
        await("stream of device-1 open", 2);
        cloud.queue(command("task-3"));
        await(acknowledged("task-3"), 1);
    }
}
