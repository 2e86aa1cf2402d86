/*
 * Wraps one partial wake lock made at construction, with every change routed through the
 * synchronized CheckWakelock.
 */
package com.dorravio.simchanger.utility;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock, held at most once: CheckWakelock(true) acquires it unless held and
 * CheckWakelock(false) releases it if held, so repeated calls of either kind do not stack.
 */
public class Wakelock {
    private PowerManager.WakeLock wakeLock = null;

    public Wakelock(String tag, Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Partial: the CPU keeps running while the screen and keyboard light may turn off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    /**
     * Acquires the lock when acquire is true, releases it when false. Timers on other threads
     * call this, hence synchronized.
     */
    public synchronized void CheckWakelock(boolean acquire) {
        if (acquire) {
            // Wake locks count references by default, so the isHeld checks keep one acquire
            // matched by one release, and a release when not held, which would throw, is skipped.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Releases the lock if held. Callers drop this object afterwards.
     */
    public void release() {
        CheckWakelock(false);
    }
}
