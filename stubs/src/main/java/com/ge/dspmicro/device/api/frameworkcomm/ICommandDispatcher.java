// Stand-in for the maker's API: runs the commands that the cloud sends.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.Command;

public interface ICommandDispatcher {

    void dispatchCommand(Command command);
}
