// Stand-in for the maker's API: an entry of a store and forward queue.
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;

public interface IPersistable {

    void setData(InputStream data);

    InputStream getData();
}
