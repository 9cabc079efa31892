package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.stubs.CloudDeviceManager;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.TaskType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Starts the Felix of target/felix against the cloud stand-in on a free port.
 */
public class FelixStartIT {

    @Test
    public void deviceAcknowledgesACloudTask() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CloudDeviceManager cloud = new CloudDeviceManager(0, new PrintStream(output, true));
        Properties config = new Properties();
        config.load(new FileReader("target/felix/conf/config.properties"));
        config.setProperty("com.ge.dspmicro.cloud.url", "http://localhost:" + cloud.getPort());
        config.setProperty("org.osgi.framework.storage", "felix-it-cache");
        File configFile = new File("target/felix-it.properties");
        config.store(new FileWriter(configFile), null);
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfelix.config.properties=" + configFile.toURI(), "-jar", "bin/felix.jar").directory(new File("target/felix"))
                .redirectErrorStream(true).redirectOutput(new File("target/felix-it.log")).start();
        try {
            cloud.queue(EdgeGatewayTask.newBuilder().setTaskId("felix-1").setTaskType(TaskType.COMMAND).build());
            String acknowledged = "\"taskId\":\"felix-1\",\"status\":\"ACKNOWLEDGED\"";
            // Polls up to 120 times at 500 ms, about a minute, for the framework to start, sync
            // and acknowledge.
            for (int i = 0; i < 120 && !output.toString().contains(acknowledged); i++) {
                Thread.sleep(500);
            }
            assertTrue(output.toString(), output.toString().contains(acknowledged));
        } finally {
            device.destroy();
            cloud.stop();
        }
    }
}
