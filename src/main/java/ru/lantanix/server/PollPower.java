/*
 * Holds a timed Lock for one poll: begin acquires it for 30 s when saveBattery is set without
 * charging, else for 120 s. finish releases only the short kind, and close releases the lock and
 * makes later begin calls return false.
 */
package ru.lantanix.server;

final class PollPower {
    interface Lock {
        void acquire(long millis);

        void release();
    }

    private final Lock lock;
    private boolean brief;
    private boolean closed;

    PollPower(Lock lock) {
        this.lock = lock;
    }

    synchronized boolean begin(boolean saveBattery, boolean charging) {
        if (closed) {
            return false;
        }
        brief = saveBattery && !charging;
        lock.acquire(brief ? 30_000L : 120_000L);
        return true;
    }

    synchronized void finish() {
        if (closed || !brief) {
            return;
        }
        lock.release();
    }

    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        lock.release();
    }
}
