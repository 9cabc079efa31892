// Stand-in for the maker's API: the SSL contexts of the device.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {

    SSLContext createClientSSLContext();
}
