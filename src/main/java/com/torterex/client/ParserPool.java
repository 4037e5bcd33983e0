/*
 * Holds up to 64 recycled parsers of one subtype under a lock. acquire returns null when none are
 * pooled, and release drops the item once the pool is full.
 */
package com.torterex.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ParserPool<E extends Parser> {

    final static int MAX_POOL_SIZE = 64;

    final Lock         lock = new ReentrantLock();
    private final Queue<E> pool = new ArrayDeque<E>();
    /**
     * Counted apart from the queue and kept in step with it under the lock.
     */
    private int size = 0;

    E acquire() {
        final Lock lock = this.lock;  lock.lock();
        try {
            E item = pool.poll();
            if (item != null) size--;
            return item;
        }
        finally { lock.unlock(); }
    }

    void release(E item) {
        final Lock lock = this.lock;  lock.lock();
        try {
            if (size < MAX_POOL_SIZE) {
                pool.add(item);
                size++;
            }
        }
        finally { lock.unlock(); }
    }

}
