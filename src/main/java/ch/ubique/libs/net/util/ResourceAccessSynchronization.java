/*
 * Hands out Lock objects that serialize work per resource name: all locks created for the same
 * name share one ReentrantLock, kept in a map while at least one holder or waiter counts it.
 * acquire increments the name's counter under the map's monitor and then blocks outside it, while
 * release decrements, drops the map entry at zero and unlocks. Only lock and unlock are supported,
 * and each lock must be matched by one unlock from the same thread.
 */
package ch.ubique.libs.net.util;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceAccessSynchronization {

    private final Map<String, Pair<Lock, AtomicInteger>> locks = new HashMap<String, Pair<Lock, AtomicInteger>>();

    public Lock getLock(String resourceName) {
        return new RasLock(resourceName);
    }

    /**
     * Acquire lock for resource
     *
     * @param resource
     *            resource to lock access on
     */
    private void acquire(String resource) {
        Pair<Lock, AtomicInteger> lock;
        synchronized (locks) {
            if (!locks.containsKey(resource)) {
                locks.put(resource, new Pair<Lock, AtomicInteger>(new ReentrantLock(), new AtomicInteger(0)));
            }
            lock = locks.get(resource);
            lock.second.getAndIncrement();
        }
        // Blocking happens after leaving the monitor, so a waiting thread does not stop others
        // from releasing the same lock.
        lock.first.lock();
    }

    /**
     * Release lock for a resource
     *
     * @param resource
     *            resource to release the lock for
     */
    private void release(String resource) {
        synchronized (locks) {
            if (!locks.containsKey(resource)) {
                throw new IllegalArgumentException(
                        "Releasing lock for unknown resource or released multiple times");
            }
            Pair<Lock, AtomicInteger> lockPair = locks.get(resource);
            int count = lockPair.second.decrementAndGet();
            // Example: two threads acquire "a" (count 2); the first release leaves 1 and keeps the
            // entry, the second reaches 0 and removes it, so a later acquire builds a fresh lock.
            if (count <= 0) {
                locks.remove(resource);
            }
            lockPair.first.unlock();
        }
    }

    private class RasLock implements Lock {

        private final String resource;

        private RasLock(String resource) {
            this.resource = resource;
        }

        @Override
        public void lock() {
            ResourceAccessSynchronization.this.acquire(resource);
        }

        @Override
        public void unlock() {
            ResourceAccessSynchronization.this.release(resource);
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }

    }

}
