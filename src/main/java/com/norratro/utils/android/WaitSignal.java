/*
 * Two flags guarded by the object's monitor: waitSignal sleeps in wait() until signal() sets them
 * and wakes all waiters. Once signalled the object stays signalled, so later waits return the last
 * value at once.
 */
package com.norratro.utils.android;

/**
 * One-shot signal between threads. waitSignal blocks until signal is called and returns its value;
 * a signal sent before the wait is kept.
 */
public class WaitSignal {

    private boolean signalled = false;
    private boolean value = false;

    public synchronized boolean waitSignal() {
        // The flag is rechecked after every wake-up, so a spurious wake-up goes back to waiting.
        while (!signalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait reports false, the
                // same as a negative signal.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return value;
    }

    public synchronized void signal(boolean value) {
        this.value = value;
        this.signalled = true;
        notifyAll();
    }
}
