package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * The cloud gateway: syncs the device with the cloud and uploads the statuses of tasks.
 */
public interface ICloudGateway {

    void submitStatus(DefaultStatus defaultStatus);

    void submitStatus(CommandStatus commandStatus);

    void submitStatus(PackageStatus packageStatus, TaskType taskType);

    /** Starts a sync with the cloud. */
    void syncGateway();

    /** @return true while a sync runs */
    boolean isRunning();

    /** @return the polling interval in seconds */
    int getSyncInterval();
}
