// Stand-in for the maker's device detail service: the status and info of the running JVM and OS.
package com.ge.dspmicro.stubs;

import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;

import java.lang.management.ManagementFactory;
import java.util.Locale;

public class DeviceDetail implements IDeviceDetail {

    @Override
    public String getDeviceStatus() {
        Runtime runtime = Runtime.getRuntime();
        return String.format(Locale.ROOT, "{\"uptimeMs\":%d,\"systemLoadAverage\":%.2f,\"freeMemory\":%d,\"totalMemory\":%d}",
                ManagementFactory.getRuntimeMXBean().getUptime(),
                ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage(), runtime.freeMemory(),
                runtime.totalMemory());
    }

    @Override
    public String getMachineInfo() {
        return String.format(Locale.ROOT, "{\"osName\":\"%s\",\"osVersion\":\"%s\",\"osArch\":\"%s\",\"processors\":%d,\"javaVersion\":\"%s\"}",
                System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"),
                Runtime.getRuntime().availableProcessors(), System.getProperty("java.version"));
    }
}
