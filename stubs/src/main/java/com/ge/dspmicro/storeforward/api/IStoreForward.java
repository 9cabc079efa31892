// Stand-in for the maker's API: a persistent queue, named by its service property com.ge.dspmicro.storeforward.name.
package com.ge.dspmicro.storeforward.api;

public interface IStoreForward {

    void add(IPersistable data);

    int count();

    /** @return the oldest entry, removed, or null */
    IPersistable poll();
}
