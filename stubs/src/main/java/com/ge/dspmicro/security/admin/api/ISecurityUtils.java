// Stand-in for the maker's API: binds a configuration to a bundle location, so that no other bundle gets it.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {

    void bindConfigurationToBundle(String pid, String location);
}
