/*
 * Callback that receives a WeightChangeEvent each time a weight is reported to it.
 */
package si.quasara.wightscale;

import java.util.EventListener;

public interface WeightChangeListener extends EventListener {
    void weightChange(WeightChangeEvent event);
}
