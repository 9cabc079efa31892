package com.ge.dspmicro.cloud.gateway.api.internal;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;

import java.util.List;

/**
 * Called back by the sync with the cloud.
 */
public interface IGatewayCallback {

    /** @return the statuses of completed tasks, taken off their queue */
    List<Status> getAllCompletedTaskStatus();

    /** Puts statuses back on their queue. */
    void returnStatus(List<Status> statusList);

    /** @return the acknowledgement of the dispatched task */
    Status processTask(EdgeGatewayTask task);

    void connectFail();

    void connectSuccess();
}
