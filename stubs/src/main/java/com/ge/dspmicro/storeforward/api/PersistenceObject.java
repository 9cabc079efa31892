// Stand-in for the maker's API: the plain entry of a store and forward queue.
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;

public class PersistenceObject implements IPersistable {

    private InputStream data;

    @Override
    public void setData(InputStream data) {
        this.data = data;
    }

    @Override
    public InputStream getData() {
        return data;
    }
}
