package si.quasara.wightscale.locks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import si.quasara.wightscale.Scale;

/**
 * Stores locked scales. Use singleton.
 *
 */
public class WeightScaleLock {

    /**
     * Created lazily in getInstance without synchronization, so callers should first reach it from
     * one thread.
     */
    private static WeightScaleLock instance;

    /**
     * Synchronized because handler threads remove scales while other threads add and query them.
     */
    private Set<Scale> lockedScales = Collections.synchronizedSet(new HashSet<Scale>());

    private WeightScaleLock() {
    }

    public static WeightScaleLock getInstance() {
        if (WeightScaleLock.instance == null) {
            WeightScaleLock.instance = new WeightScaleLock();
        }
        return WeightScaleLock.instance;
    }

    /**
     * Locks specified scale and starts the handler that unlocks it.
     */
    public void setLocked(Scale scale, ScaleLockHandler lockHandler) {
        this.lockedScales.add(scale);
        Thread thread = new Thread(lockHandler);
        thread.start();
    }

    /**
     * Checks whether specified scale is locked.
     */
    public boolean isLocked(Scale scale) {
        return this.lockedScales.contains(scale);
    }

    /**
     * Unlocks specified scale. It should be called by some thread that finished its job on the given scale.
     */
    public void unlock(Scale scale) {
        // Removing a scale that is not locked does nothing.
        this.lockedScales.remove(scale);
    }

}
