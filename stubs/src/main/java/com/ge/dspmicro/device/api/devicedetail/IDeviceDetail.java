// Stand-in for the maker's API: the device status and machine info uploaded to the cloud, as JSON.
package com.ge.dspmicro.device.api.devicedetail;

public interface IDeviceDetail {

    String getDeviceStatus();

    String getMachineInfo();
}
