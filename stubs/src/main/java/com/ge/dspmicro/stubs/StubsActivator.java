// Stand-in for the maker's device bundles: registers their services, with settings from framework properties.
package com.ge.dspmicro.stubs;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClients;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubsActivator implements BundleActivator {

    private static Logger _logger = LoggerFactory.getLogger(StubsActivator.class);

    @Override
    public void start(BundleContext context) {
        context.registerService(ISecurityUtils.class, (pid, location) -> {
            ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
            try {
                Configuration configuration = admin.getConfiguration(pid, null);
                if (!location.equals(configuration.getBundleLocation())) {
                    configuration.setBundleLocation(location);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, null);
        context.registerService(ISSLContextFactoryService.class, () -> {
            try {
                return SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }, null);
        context.registerService(IClientIdentity.class, new ClientIdentity(context.getProperty("com.ge.dspmicro.device.id"),
                context.getProperty("com.ge.dspmicro.cloud.url")), null);
        String token = context.getProperty("com.ge.dspmicro.cloud.token");
        // The token is a framework property read once at start, so every request gets the same
        // value, or null if the property is unset, instead of a token fetched from a sign-in
        // service.
        context.registerService(ITokenRequester.class, () -> token, null);
        context.registerService(IPredixCloudHttpClientFactory.class, HttpClients::createDefault, null);
        context.registerService(IDeviceDetail.class, new DeviceDetail(), null);
        // Commands and packages are only logged here; nothing is run or deployed.
        context.registerService(ICommandDispatcher.class,
                command -> _logger.info("Command dispatched: {}", command.getName()), null);
        context.registerService(IPackageDispatcher.class,
                (pkg, taskType) -> _logger.info("{} package dispatched: {}", taskType, pkg.getName()), null);
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("com.ge.dspmicro.storeforward.name", "EdgeGatewayTaskStatus");
        context.registerService(IStoreForward.class, new MemoryStoreForward(), properties);
    }

    @Override
    public void stop(BundleContext context) {
        // the framework unregisters the services
    }
}
