/*
 * Runnable that checks via canUnlock when a scale may be released.
 */
package si.quasara.wightscale.locks;

import si.quasara.wightscale.Scale;

public interface ScaleLockHandler<SCALE extends Scale> extends Runnable {
    boolean canUnlock(SCALE scale);

    void unlock();
}
