// Stand-in for the maker's store and forward service: a queue in memory, not persisted.
package com.ge.dspmicro.stubs;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoryStoreForward implements IStoreForward {

    private final Queue<IPersistable> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void add(IPersistable data) {
        queue.add(data);
    }

    @Override
    public int count() {
        return queue.size();
    }

    @Override
    public IPersistable poll() {
        return queue.poll();
    }
}
