// Stand-in for the maker's API: makes the HTTP client that talks to the cloud.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {

    CloseableHttpClient createHttpClient() throws ConfigurationException;
}
