// Stand-in for the host platform's distributed lock: a real lock shared by this process, one per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class DLock implements AutoCloseable {
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    public static DLock create(String key) {
        final Semaphore lock = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
        return new DLock() {
            private boolean held;

            @Override
            public boolean tryLock(long timeoutMillis) {
                try {
                    held = held || lock.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return held;
            }

            @Override
            public void close() {
                if (held) {
                    held = false;
                    lock.release();
                }
            }
        };
    }

    public abstract boolean tryLock(long timeoutMillis);

    @Override
    public abstract void close();
}
