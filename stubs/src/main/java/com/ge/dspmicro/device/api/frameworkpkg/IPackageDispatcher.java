// Stand-in for the maker's API: deploys the application, configuration and container packages that the cloud sends.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.Package;

public interface IPackageDispatcher {

    void dispatchPackage(Package pkg, TaskType taskType);
}
