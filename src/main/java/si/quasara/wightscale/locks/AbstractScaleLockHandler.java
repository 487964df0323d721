package si.quasara.wightscale.locks;

import si.quasara.wightscale.Scale;

/**
 * Stores executing code for locking threads until specific condition is met so they can unlock scale.
 *
 */
public abstract class AbstractScaleLockHandler<SCALE extends Scale> implements ScaleLockHandler<SCALE> {

    private SCALE scale;

    protected AbstractScaleLockHandler(SCALE scale) {
        this.scale = scale;
    }

    /**
     * Polls every 300 ms until canUnlock returns true, then unlocks and ends the thread. An
     * interrupt does not stop the loop; it only cuts one sleep short.
     */
    public void run() {
        while (true) {
            if (canUnlock(scale)) {
                unlock();
                return;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Unlocks scale.
     */
    public void unlock() {
        WeightScaleLock.getInstance().unlock(scale);
    }

}
