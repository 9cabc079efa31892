// Stand-in for the maker's API: the sign-in service that hands out bearer tokens for the cloud.
package com.ge.dspmicro.httpclient.api;

public interface ITokenRequester {

    String requestToken();
}
