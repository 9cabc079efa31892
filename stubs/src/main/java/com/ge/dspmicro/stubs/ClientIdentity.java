// Stand-in for the maker's client identity service: the device id and cloud URL come from settings.
package com.ge.dspmicro.stubs;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

public class ClientIdentity implements IClientIdentity {

    private final String deviceId;

    private final String cloudUrl;

    public ClientIdentity(String deviceId, String cloudUrl) {
        this.deviceId = deviceId;
        this.cloudUrl = cloudUrl;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getCloudUrl() {
        return cloudUrl;
    }
}
