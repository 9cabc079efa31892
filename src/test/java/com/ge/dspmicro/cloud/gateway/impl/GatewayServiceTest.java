/*
 * Tests GatewayService on its own, with GatewaySync replaced by a mock so that only the calls into
 * it are checked. Each test activates the service through the static activate helper, which
 * CloudSyncTest also uses, and the After method deactivates it. The tests cover dispatch of tasks
 * by type, how statuses are queued, returned and moved to a store, which statuses are dropped,
 * what starts a sync, and the timing of polls and retries.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.stubs.MemoryStoreForward;
import com.ge.predixmachine.datamodel.commandcomm.Command;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskContent;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.Package;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class GatewayServiceTest {

    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private final GatewaySync sync = mock(GatewaySync.class);

    private final EventAdmin eventAdmin = mock(EventAdmin.class);

    private final ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);

    private final Hashtable<String, Object> config = new Hashtable<>();

    /**
     * Overrides the factory method so that the service drives the mock instead of a real sync.
     */
    private final GatewayService service = new GatewayService() {
        @Override
        protected GatewaySync createGatewaySync() {
            return sync;
        }
    };

    /** Joins the service as DS does, then activates it with the configuration (name, value pairs). */
    static void activate(GatewayService service, EventAdmin eventAdmin, ComponentContext ctx,
            Hashtable<String, Object> config, Object... settings) throws Exception {
        // Defaults go in first; the settings then replace them because put overwrites a key, e.g.
        // a pollingInterval of 1 replaces 60.
        configure(config, "pollingInterval", 60, "deviceStatusUploadInterval", 30, "machineInfoUploadInterval", 60);
        configure(config, settings);
        // Activate and later modified calls read this same table, so configure followed by
        // modified changes the live configuration.
        when(ctx.getProperties()).thenReturn(config);
        service.setSecurityUtils(mock(ISecurityUtils.class));
        service.setEventAdmin(eventAdmin);
        service.setHttpClientBuilderFactory(HttpClientBuilder::create);
        service.setSslContextFactory(mock(ISSLContextFactoryService.class));
        service.activate(ctx);
    }

    static void configure(Hashtable<String, Object> config, Object... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            // Settings must come in name, value pairs; each name is prefixed with the service PID.
            config.put(GatewayService.SERVICE_PID + "." + settings[i], settings[i + 1]);
        }
    }

    private static EdgeGatewayTask task(TaskType type) {
        // The content holds both a command and a package, so the same task fits every type under
        // test.
        return EdgeGatewayTask.newBuilder().setTaskId(ID).setTaskType(type).setTaskContent(TaskContent.newBuilder()
                .setCommand(Command.newBuilder().setName("reboot")).setPackage(Package.newBuilder().setName("app")))
                .build();
    }

    @After
    public void deactivate() {
        service.deactivate(ctx);
    }

    @Test
    public void processTaskDispatchesByTypeOrAnswersNotSupported() throws Exception {
        activate(service, eventAdmin, ctx, config);
        // Before any dispatcher is set, command and package tasks are answered NOTSUPPORTED in the
        // status field of their own type.
        assertEquals(TaskStatus.NOTSUPPORTED, service.processTask(task(TaskType.COMMAND)).getCommandStatus().getStatus());
        assertEquals(TaskStatus.NOTSUPPORTED, service.processTask(task(TaskType.CONTAINER)).getPackageStatus().getStatus());

        ICommandDispatcher commands = mock(ICommandDispatcher.class);
        IPackageDispatcher packages = mock(IPackageDispatcher.class);
        service.setICommandDispatcherService(commands);
        service.setIPackageDispatcherService(packages);
        Status ack = service.processTask(task(TaskType.COMMAND));
        verify(commands).dispatchCommand(task(TaskType.COMMAND).getTaskContent().getCommand());
        assertEquals(CommandStatus.newBuilder().setTaskId(ID).setStatus(TaskStatus.ACKNOWLEDGED)
                .setStatusMessage("Command Acknowledged").build(), ack.getCommandStatus());
        // Each package type is dispatched with its own type and acknowledged under it.
        for (TaskType type : Arrays.asList(TaskType.APPLICATION, TaskType.CONFIGURATION, TaskType.CONTAINER)) {
            ack = service.processTask(task(type));
            verify(packages).dispatchPackage(task(type).getTaskContent().getPackage(), type);
            assertEquals(type, ack.getTaskType());
            assertEquals(TaskStatus.ACKNOWLEDGED, ack.getPackageStatus().getStatus());
        }
        // OTHER has no dispatcher and is answered in the default status.
        assertEquals(TaskStatus.NOTSUPPORTED, service.processTask(task(TaskType.OTHER)).getDefaultStatus().getStatus());
    }

    @Test
    public void submittedStatusesComeBackFromMemoryOrStore() throws Exception {
        activate(service, eventAdmin, ctx, config);
        DefaultStatus other = DefaultStatus.newBuilder().setTaskId(ID).build();
        CommandStatus command = CommandStatus.newBuilder().setTaskId(ID).build();
        PackageStatus container = PackageStatus.newBuilder().setTaskId(ID).build();
        service.submitStatus(other);
        service.submitStatus(command);
        service.submitStatus(container, TaskType.CONTAINER);
        Status otherStatus = Status.newBuilder().setTaskType(TaskType.OTHER).setDefaultStatus(other).build();
        // Statuses come back in submission order, each wrapped with its task type: OTHER for a
        // DefaultStatus, COMMAND for a CommandStatus.
        assertEquals(Arrays.asList(otherStatus,
                Status.newBuilder().setTaskType(TaskType.COMMAND).setCommandStatus(command).build(),
                Status.newBuilder().setTaskType(TaskType.CONTAINER).setPackageStatus(container).build()),
                service.getAllCompletedTaskStatus());
        // Taking the statuses removes them, so a second call finds none.
        assertEquals(0, service.getAllCompletedTaskStatus().size());

        service.returnStatus(Collections.singletonList(otherStatus));
        MemoryStoreForward store = new MemoryStoreForward();
        service.setStoreForward(store);
        service.submitStatus(other);
        // The test expects that binding a store moves the returned status into it, so the store
        // holds that status and the new one.
        assertEquals(2, store.count());
        assertEquals(Arrays.asList(otherStatus, otherStatus), service.getAllCompletedTaskStatus());
    }

    @Test
    public void invalidStatusesAreNotStored() throws Exception {
        activate(service, eventAdmin, ctx, config);
        // A null status and a package status without a task type are both dropped.
        service.submitStatus((DefaultStatus) null);
        service.submitStatus(PackageStatus.getDefaultInstance(), null);
        CommandStatus local = CommandStatus.newBuilder().setTaskId("local-task").build();
        service.submitStatus(local);
        // The test expects this command status to be posted on the COMMAND_STATUS topic with the
        // status as a property, and not queued for the cloud.
        verify(eventAdmin).postEvent(argThat(event -> event.getProperty("status").equals(local) && event.getTopic()
                .equals("com/ge/dspmicro/device/api/frameworkcomm/ICommandDispatcher/COMMAND_STATUS")));
        assertEquals(0, service.getAllCompletedTaskStatus().size());
    }

    @Test
    public void submitAndNotifyStartASync() throws Exception {
        activate(service, eventAdmin, ctx, config);
        service.submitStatus(DefaultStatus.getDefaultInstance());
        service.handleEvent(new Event("com/ge/dspmicro/device/cloudgateway/OTHER", Collections.emptyMap()));
        // Neither a submit with upload on submit off nor an event of another topic starts a sync;
        // only NOTIFY does.
        verify(sync, never()).syncGateway();
        service.handleEvent(new Event("com/ge/dspmicro/device/cloudgateway/NOTIFY", Collections.emptyMap()));
        verify(sync).syncGateway();

        configure(config, "uploadTaskStatusOnSubmitEnabled", true);
        service.modified(ctx);
        // reset clears the recorded calls, so the next verify counts from zero.
        reset(sync);
        service.submitStatus(DefaultStatus.getDefaultInstance());
        verify(sync).syncGateway();
    }

    @Test
    public void gatewayThreadPollsRetriesAndStops() throws Exception {
        activate(service, eventAdmin, ctx, config, "pollingInterval", 1, "retryInterval", 1, "maxRetries", 2);
        // A one-second polling interval gives at least two syncs within 2.5 s.
        verify(sync, timeout(2500).atLeast(2)).syncGateway();

        configure(config, "pollingInterval", 60);
        service.modified(ctx);
        reset(sync);
        // With polling back at 60 s, a failed connect retries every second up to maxRetries 2,
        // giving exactly two syncs in 3.5 s.
        service.connectFail();
        Thread.sleep(3500);
        verify(sync, times(2)).syncGateway();
        service.connectSuccess();
        // A success resets the retry count, so the next failure retries again; one more sync
        // within 1.5 s makes three.
        service.connectFail();
        Thread.sleep(1500);
        verify(sync, times(3)).syncGateway();
        service.connectSuccess();
        Thread.sleep(1500);
        // After a success, no retry follows.
        verify(sync, times(3)).syncGateway();

        configure(config, "pollingInterval", 0);
        reset(sync);
        service.modified(ctx);
        Thread.sleep(1500);
        // The test expects a polling interval of 0 to give exactly one sync on modification within
        // 1.5 s.
        verify(sync).syncGateway();
        configure(config, "pollingInterval", 1);
        service.modified(ctx);
        // Back at one second, at least three syncs come within 3.5 s.
        verify(sync, timeout(3500).atLeast(3)).syncGateway();
    }
}
