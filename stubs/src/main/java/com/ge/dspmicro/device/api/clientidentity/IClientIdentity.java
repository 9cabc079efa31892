// Stand-in for the maker's API: the enrolled device, its id and its cloud's base URL.
package com.ge.dspmicro.device.api.clientidentity;

public interface IClientIdentity {

    String getDeviceId();

    String getCloudUrl();
}
